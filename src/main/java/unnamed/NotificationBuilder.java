/*
 * Gathers a notification's content in public fields and in a holder Notification, then build()
 * hands it all to a platform Notification.Builder for the channel. The holder supplies the small
 * icon and the flags. setFlag edits those flags, and build() ORs them into the built notification
 * afterwards, so set the icon and flags before calling build().
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/** Collects a notification's fields for one channel; build() makes the notification. */
public final class NotificationBuilder {
    private static final int MAX_LENGTH = 5 * 1024;
    private final Context context;
    private final String channelId;
    private TextStyle style;
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public int priority;
    public String category;
    public int visibility;
    public PendingIntent fullScreenIntent;
    public PendingIntent contentIntent;
    public long timeoutAfter;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence limitCharSequenceLength(CharSequence text) {
        // Null, and text of up to 5 * 1024 = 5120 characters, come back unchanged; a
        // 6000-character text gives its first 5120.
        return text != null && text.length() > MAX_LENGTH ? text.subSequence(0, MAX_LENGTH) : text;
    }

    public void setStyle(TextStyle style) {
        this.style = style;
    }

    public void setFlag(int flag, boolean on) {
        // With flags 0b0101, setFlag(0b0100, false) leaves 0b0001, and setFlag(0b0010, true) then
        // gives 0b0011.
        notification.flags = on ? notification.flags | flag : notification.flags & ~flag;
    }

    public Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setPriority(priority)
                .setCategory(category)
                .setVisibility(visibility)
                .setFullScreenIntent(fullScreenIntent, false)
                .setContentIntent(contentIntent)
                .setTimeoutAfter(timeoutAfter);
        if (style != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
        }
        Notification built = builder.build();
        // OR only adds bits, so a flag that the platform builder set stays set even if setFlag
        // cleared it on the holder.
        built.flags |= notification.flags;
        return built;
    }
}
