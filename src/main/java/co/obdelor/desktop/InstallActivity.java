/*
 * Builds the install screen in code and keeps it current by polling SetupInstaller.INSTANCE.
 * onResume calls tick. tick redraws from snapshotJson() and the installer's running, installed and
 * partial queries, then queues itself again on the main looper until onPause removes it. The
 * single button does one of two things. Once installation is finished and no run is active, it
 * opens MainActivity. Otherwise it starts KyberHoldService with mode "fresh" and stays disabled
 * until a later refresh sees no run in progress.
 */
package co.obdelor.desktop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The install screen opened by setupBegin: plan note, space problem, live progress from
 * snapshotJson(), and one button that starts KyberHoldService in mode "fresh".
 */
public final class InstallActivity extends Activity {
    /**
     * Bound to the main looper, so every tick and every view update it triggers runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks matches what postDelayed queued; a new
     * method reference per call would never be removed.
     */
    private final Runnable tick = this::tick;
    public TextView note;
    public TextView block;
    public TextView status;
    public TextView groups;
    public Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists, so the installer has been prepared by the time onResume's
        // first tick queries it.
        SetupInstaller.INSTANCE.prepare(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);
        root.setPadding(dp(20), dp(24), dp(20), dp(20));
        TextView title = text(24f);
        title.setText("Instalar a Kyber");
        root.addView(title);
        note = text(14f);
        root.addView(note);
        block = text(14f);
        block.setTextColor(Color.rgb(255, 170, 0));
        root.addView(block);
        status = text(16f);
        root.addView(status);
        groups = text(14f);
        root.addView(groups);
        button = new Button(this);
        button.setAllCaps(false);
        button.setTextColor(Color.BLACK);
        button.setBackgroundColor(Color.WHITE);
        button.setOnClickListener(ignored -> press());
        // -1 is MATCH_PARENT, so the button spans the column's width at a fixed 52 dp height.
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(-1, dp(52));
        buttonLp.topMargin = dp(20);
        root.addView(button, buttonLp);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        tick();
    }

    @Override
    protected void onPause() {
        // Stops the 500 ms loop while the screen is not in front; otherwise ticks keep posting
        // after pause.
        handler.removeCallbacks(tick);
        super.onPause();
    }

    // Redraws from the installer's state, then again in 500 ms while the screen is open.
    private void tick() {
        // Clearing any queued tick first keeps at most one pending, even when onResume calls tick
        // directly while another is queued.
        handler.removeCallbacks(tick);
        try {
            refresh();
        } catch (JSONException failure) {
            // A snapshot that fails to parse shows its message in the status line, and the loop
            // still reschedules below.
            status.setText(failure.getMessage());
        }
        handler.postDelayed(tick, 500);
    }

    private void refresh() throws JSONException {
        SetupInstaller installer = SetupInstaller.INSTANCE;
        JSONObject snapshot = new JSONObject(installer.snapshotJson());
        String phase = snapshot.getString("phase");
        boolean running = installer.isRunning();
        // Counts as installed only while no run is active, so a run in progress shows its progress
        // instead of the installed message.
        boolean installed = installer.installed(this) && !running;
        note.setText(installer.note(this));
        // The block reason is asked only when not installed; null clears and hides the orange
        // line.
        String reason = installed ? null : installer.blockReason(this);
        block.setText(reason == null ? "" : reason);
        block.setVisibility(reason == null ? View.GONE : View.VISIBLE);
        StringBuilder lines = new StringBuilder();
        JSONArray items = snapshot.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Each item becomes one line, e.g. stage "download", loaded 5242880, total 104857600
            // gives "title: Baixando · 5 de 100 MB".
            lines.append(item.getString("title")).append(": ").append(stage(item.getString("stage")))
                    .append(" · ").append(mb(item.getLong("loaded"))).append(" de ").append(mb(item.getLong("total")))
                    .append(" MB\n");
        }
        // trim drops the newline left after the last item.
        groups.setText(lines.toString().trim());
        // Re-enables the button press() disabled once a refresh finds the run has ended.
        button.setEnabled(!running);
        if (installed) {
            status.setText("A Kyber está instalada.");
            button.setText("Abrir a Kyber");
        } else if ("error".equals(phase)) {
            status.setText("Erro: " + snapshot.getString("message"));
            button.setText("Tentar de novo");
        } else {
            status.setText(snapshot.getString("message"));
            // With partial progress on disk the label offers to continue rather than start over.
            button.setText(installer.hasPartial(this) ? "Continuar a instalação" : "Instalar");
        }
    }

    private void press() {
        // Same test refresh uses for the installed state, so the action matches the label shown.
        if (SetupInstaller.INSTANCE.installed(this) && !SetupInstaller.INSTANCE.isRunning()) {
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity in the task instead
            // of stacking a new one.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return;
        }
        Intent intent = new Intent(this, KyberHoldService.class).putExtra("mode", "fresh");
        // From API 26 the service is started with startForegroundService; older versions use
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
        else startService(intent);
        // Disabled at once so a second tap before the next tick cannot send another start.
        button.setEnabled(false);
    }

    private static String stage(String stage) {
        switch (stage) {
            case "download": return "Baixando";
            case "extract": return "Extraindo";
            case "verify": return "Verificando";
            case "done": return "Pronto";
            case "error": return "Erro";
            // Any stage not listed, including an empty one, shows as waiting.
            default: return "Aguardando";
        }
    }

    private static long mb(long bytes) {
        // Integer division truncates, e.g. 1572864 bytes (1.5 MiB) shows as 1.
        return bytes / 1048576L;
    }

    private TextView text(float size) {
        TextView view = new TextView(this);
        view.setTextColor(Color.WHITE);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels and truncates, e.g. dp(20) at density 2.75 gives 55.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
