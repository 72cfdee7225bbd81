// Stand-in for the Flutter engine's MethodChannel, which no registry here serves. Whoever drives it
// (a test, a run) plays the Dart side.
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public final class MethodChannel {
    private BiConsumer<MethodCall, MethodResult> handler;
    /** The calls sent to the Dart side, in order. */
    public final List<MethodCall> sentToDart = new ArrayList<>();

    public void setMethodCallHandler(BiConsumer<MethodCall, MethodResult> handler) {
        this.handler = handler;
    }

    /** A call from the Dart side: the handler answers it, or it is not implemented. */
    public MethodResult call(String method, Object arguments) {
        MethodResult result = new MethodResult();
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.accept(new MethodCall(method, arguments), result);
        }
        return result;
    }

    public void invokeMethod(String method, Object arguments, MethodResult result) {
        // Nothing ever answers result here, unlike Flutter, which passes Dart's reply to it.
        sentToDart.add(new MethodCall(method, arguments));
    }
}
