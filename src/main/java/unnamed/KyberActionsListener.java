/*
 * Receives messages the page posts to the WebView listener, turns each into an IpcMessage, and
 * hands it with its origin, main-frame flag and a ReplyProxy to IpcBridge.dispatch.
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebViewFeature;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import co.obdelor.desktop.IpcBridge;

// The "KyberActions" listener: hands each posted message on to IpcBridge.
public final class KyberActionsListener implements WebMessageListenerBoundaryInterface {
    @Override
    public void onPostMessage(WebView view, InvocationHandler message, Uri sourceOrigin, boolean isMainFrame, InvocationHandler replyProxy) {
        // The raw handler is cast once here, and both reading paths below use this boundary view.
        WebMessageBoundaryInterface boundary = BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageBoundaryInterface.class, message);
        IpcMessage ipc;
        // As androidx.webkit reads it: the payload when the WebView has array buffers, else the string.
        if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_ARRAY_BUFFER")) {
            WebMessagePayloadBoundaryInterface payload = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                    WebMessagePayloadBoundaryInterface.class, boundary.getMessagePayload());
            // Only payload types 0 and 1 are dispatched; any other type returns without reaching
            // IpcBridge.
            int type = payload.getType();
            if (type == 0) ipc = new IpcMessage(0, payload.getAsString());
            else if (type == 1) ipc = new IpcMessage(1, payload.getAsArrayBuffer());
            else return;
        } else {
            // Without array-buffer support every message is read as text, type 0.
            ipc = new IpcMessage(0, boundary.getData());
        }
        IpcBridge.dispatch(view, ipc, sourceOrigin, isMainFrame, new ReplyProxy(replyProxy));
    }

    @Override
    public String[] getSupportedFeatures() {
        // The features this listener tells the WebView it handles: listening itself and
        // array-buffer payloads.
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }
}
