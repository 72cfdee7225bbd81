// Stand-in for the Flutter engine's MethodChannel.Result, which no registry here serves. It keeps the
// answer where the Dart side reads it.
package unnamed;

public final class MethodResult {
    /** "success", the error's code, or "notImplemented"; null while unanswered. */
    public String answer;
    /** The success value, or the error's message. */
    public Object value;

    public void success(Object value) {
        answer = "success";
        this.value = value;
    }

    public void error(String code, String message, Object details) {
        answer = code;
        // details is dropped here; Flutter passes it on to Dart.
        value = message;
    }

    public void notImplemented() {
        answer = "notImplemented";
    }
}
