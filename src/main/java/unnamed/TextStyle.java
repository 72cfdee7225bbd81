/*
 * Only bigText is used; NotificationBuilder.build copies it into a platform BigTextStyle.
 */
package unnamed;

/** The expanded (big text) style of a notification. */
public final class TextStyle {
    public CharSequence bigText;

    // The caller's numbers change nothing in the style.
    public TextStyle(int flags, boolean summary) {
    }
}
