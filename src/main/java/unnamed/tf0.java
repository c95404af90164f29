package unnamed;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

// Holds a WebView's provider boundary.
public final class tf0 {
    public final WebViewProviderBoundaryInterface a;

    public tf0(WebViewProviderBoundaryInterface a) {
        this.a = a;
    }
}
