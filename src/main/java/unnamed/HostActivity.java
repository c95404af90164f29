package unnamed;

/** The activity that hosts the page. */
public abstract class HostActivity extends BaseActivity {
}
