/*
 * Casts a WebView reply handler once, at construction, to the support-library reply interface and
 * sends string answers back through it.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

// Answers the page object that posted a message.
public final class ReplyProxy {
    private final JsReplyProxyBoundaryInterface proxy;

    public ReplyProxy(InvocationHandler handler) {
        proxy = BoundaryInterfaceReflectionUtil.castToSuppLibClass(JsReplyProxyBoundaryInterface.class, handler);
    }

    public void postMessage(String message) {
        proxy.postMessage(message);
    }
}
