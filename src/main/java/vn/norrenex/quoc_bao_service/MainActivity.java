/*
 * Connects three method channels to Android features. configureEngine binds "qb/alert" and
 * "qb/update" to the two static dispatchers, which pick an action by method name and report any
 * exception as an error code. An incoming job alert is a high-priority, insistent notification
 * with id 7501. Tapping it relaunches this activity with the "qb_incoming" extra, and
 * applyIncomingFlags then shows the activity over the lock screen. Text from SEND intents is
 * trimmed, capped, and either sent on "qb/share" or held in pendingSharedText until that channel
 * exists. Update actions resolve their path through validateUpdatePath first.
 */
package vn.norrenex.quoc_bao_service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import unnamed.ArrayUtils;
import unnamed.BaseActivity;
import unnamed.ByteFormatter;
import unnamed.CloseableUtils;
import unnamed.KeyValue;
import unnamed.MapUtils;
import unnamed.MethodCall;
import unnamed.MethodChannel;
import unnamed.MethodResult;
import unnamed.NotificationBuilder;
import unnamed.NotificationHelper;
import unnamed.ObjectsUtil;
import unnamed.RangeUtils;
import unnamed.TextStyle;
import unnamed.ToastUtil;

public final class MainActivity extends BaseActivity {
    /**
     * The keys are the sound names showIncomingCall accepts, and any other name falls back to
     * "phone_bell". Each key also builds a channel id "qb_cuoc_<key>" and a raw resource name
     * "qb_<key>". The values become part of the channel display names.
     */
    public static final Map soundLabels = MapUtils.mapOf(new KeyValue("phone_bell", "Chuông điện thoại bàn"), new KeyValue("mobile_ring", "Nhạc chuông di động"), new KeyValue("siren", "Còi cứu hộ"), new KeyValue("alarm_beep", "Báo động dồn dập"), new KeyValue("three_tone", "Chuông 3 nốt"));
    /**
     * Stays null until configureEngine runs; onNewIntent uses that null to decide between sending
     * now and buffering.
     */
    public MethodChannel shareChannel;
    /**
     * Holds at most one undelivered shared text; configureEngine clears it after sending.
     */
    public String pendingSharedText;

    /**
     * Unknown method names get notImplemented, and any exception thrown inside a branch is
     * reported as error "alert_failed" with the exception message.
     */
    public static void handleAlertCall(MainActivity activity, MethodCall call, MethodResult result) {
        try {
            switch (call.method) {
                case "releaseLock":
                    // Undoes applyIncomingFlags: API 27+ uses the activity setters, and older
                    // versions clear the matching window flags.
                    if (Build.VERSION.SDK_INT >= 27) {
                        activity.setShowWhenLocked(false);
                        activity.setTurnScreenOn(false);
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    }
                    result.success(null);
                    return;
                case "moveToBack":
                    activity.moveTaskToBack(true);
                    result.success(null);
                    return;
                case "requestNotifications":
                    if (Build.VERSION.SDK_INT >= 33) {
                        // Success is returned right away, before the user answers the permission
                        // prompt, so this result never carries the user's choice.
                        activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7502);
                    }
                    result.success(null);
                    return;
                case "openNotificationSettings":
                    activity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()));
                    result.success(null);
                    return;
                case "requestBattery":
                    activity.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + activity.getPackageName())));
                    result.success(null);
                    return;
                case "status":
                    result.success(activity.getStatus());
                    return;
                case "showIncoming":
                    String titleArg = call.argument("title");
                    String title = titleArg == null ? "CUỐC MỚI" : titleArg;
                    String bodyArg = call.argument("body");
                    String body = bodyArg == null ? "" : bodyArg;
                    String soundArg = call.argument("sound");
                    String sound = soundArg == null ? "phone_bell" : soundArg;
                    // The timeout in seconds defaults to 180 when absent and is passed to
                    // RangeUtils.coerceIn with bounds 15 and 900 before showIncomingCall turns it
                    // into milliseconds.
                    Integer timeout = call.argument("timeoutS");
                    activity.showIncomingCall(RangeUtils.coerceIn(timeout != null ? timeout.intValue() : 180, 15, 900), title, body, sound);
                    result.success(null);
                    return;
                case "cancelIncoming":
                    // Uses the same id 7501 that showIncomingCall posts under, so only the
                    // incoming alert is removed.
                    activity.getNotificationManager().cancel(7501);
                    result.success(null);
                    return;
                case "openFullScreenSettings":
                    if (Build.VERSION.SDK_INT >= 34) {
                        activity.startActivity(new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + activity.getPackageName())));
                    }
                    result.success(null);
                    return;
                default:
                    result.notImplemented();
                    return;
            }
        } catch (Exception e) {
            result.error("alert_failed", e.getMessage(), null);
        }
    }

    /**
     * Same dispatch pattern as handleAlertCall, but failures are reported as "update_failed".
     */
    public static void handleUpdateCall(MainActivity activity, MethodCall call, MethodResult result) {
        try {
            switch (call.method) {
                case "info":
                    result.success(activity.getAppInfo());
                    return;
                case "canInstall":
                    // Below API 26 this answers true without asking PackageManager, because
                    // canRequestPackageInstalls is only called on 26 and above.
                    result.success(Boolean.valueOf(Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls()));
                    return;
                case "openInstallSettings":
                    if (Build.VERSION.SDK_INT >= 26) {
                        activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                    }
                    result.success(null);
                    return;
                case "sha256":
                    // The argument path goes through validateUpdatePath before hashing, so only
                    // files inside the update directory are accepted.
                    result.success(computeSha256(activity.validateUpdatePath(call.argument("path"))));
                    return;
                case "install":
                    activity.installApk(activity.validateUpdatePath(call.argument("path")));
                    result.success(null);
                    return;
                default:
                    result.notImplemented();
                    return;
            }
        } catch (Exception e) {
            result.error("update_failed", e.getMessage(), null);
        }
    }

    /**
     * Reads the file in 64 KiB chunks, so a large package never has to sit in memory whole.
     */
    public static String computeSha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        FileInputStream stream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = stream.read(buffer);
                if (read < 0) {
                    break;
                }
                messageDigest.update(buffer, 0, read);
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableUtils.closeFinally(stream, e);
            }
        }
        stream.close();
        byte[] digest = messageDigest.digest();
        // The 32 digest bytes are joined with an empty separator using ByteFormatter; the
        // arguments 3 and 30 are passed as they stand.
        return ArrayUtils.joinToString(digest, "", new ByteFormatter(3), 30);
    }

    /**
     * Returns null when the intent is missing, is not a SEND, has no text, or has only blank text.
     */
    public static String extractSharedText(Intent intent) {
        if (!ObjectsUtil.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.SEND")) {
            return null;
        }
        // EXTRA_TEXT is preferred, and EXTRA_SUBJECT is used only when EXTRA_TEXT is absent.
        String text = intent.getStringExtra("android.intent.extra.TEXT");
        if (text == null) {
            text = intent.getStringExtra("android.intent.extra.SUBJECT");
        }
        // Clearing the action makes any later call on the same intent return null, so a share read
        // from getIntent() is not delivered twice.
        intent.setAction(null);
        if (text == null) {
            return null;
        }
        // Trim whitespace and space characters from both ends
        int end = text.length() - 1;
        // Scans from the front until a non-space character is found, then from the back. For
        // example, "  hi " ends with start 2 and end 3 and yields "hi". An all-space string stops
        // with start past end and gives an empty result.
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
            char c = text.charAt(!startFound ? start : end);
            boolean isSpace = Character.isWhitespace(c) || Character.isSpaceChar(c);
            if (!startFound) {
                if (!isSpace) {
                    startFound = true;
                } else {
                    start++;
                }
            } else {
                if (!isSpace) {
                    break;
                }
                end--;
            }
        }
        String trimmed = text.subSequence(start, end + 1).toString();
        String nonEmpty = trimmed.length() > 0 ? trimmed : null;
        if (nonEmpty == null) {
            return null;
        }
        int length = nonEmpty.length();
        // Caps the text at 2000 characters, so a 2500-character share keeps its first 2000.
        return nonEmpty.substring(0, 2000 <= length ? 2000 : length);
    }

    /**
     * Throws NameNotFoundException if the package lookup fails, and handleUpdateCall turns that
     * into "update_failed".
     */
    public final Map getAppInfo() throws PackageManager.NameNotFoundException {
        Long versionCode;
        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        if (Build.VERSION.SDK_INT >= 28) {
            // API 28+ reads the long version code; older versions widen the int field, so the map
            // always holds a Long.
            versionCode = Long.valueOf(packageInfo.getLongVersionCode());
        } else {
            versionCode = Long.valueOf(packageInfo.versionCode);
        }
        String versionName = packageInfo.versionName;
        if (versionName == null) {
            versionName = "";
        }
        KeyValue[] entries = new KeyValue[3];
        entries[0] = new KeyValue("versionCode", versionCode);
        entries[1] = new KeyValue("versionName", versionName);
        File file = new File(getFilesDir(), "qb_updates");
        // The directory is created before its path is returned, so the caller gets a directory
        // that exists and can write downloads there.
        file.mkdirs();
        entries[2] = new KeyValue("updateDir", file.getAbsolutePath());
        return MapUtils.mapOf(entries);
    }

    // Accepts only an existing file directly inside the app's update directory
    public final File validateUpdatePath(String path) throws IOException {
        if (path == null) {
            ToastUtil.show("Thiếu đường dẫn");
            return null;
        }
        // Canonicalizing resolves ".." and symbolic links before the parent check. For example,
        // "qb_updates/../x.apk" has filesDir as its canonical parent and is rejected. Files in
        // subfolders of qb_updates are rejected too.
        File canonicalFile = new File(path).getCanonicalFile();
        File parentFile = canonicalFile.getParentFile();
        File file = new File(getFilesDir(), "qb_updates");
        file.mkdirs();
        if (!ObjectsUtil.areEqual(parentFile, file.getCanonicalFile()) || !canonicalFile.isFile()) {
            ToastUtil.show("Tệp cập nhật không hợp lệ");
            return null;
        }
        return canonicalFile;
    }

    public final void installApk(File file) {
        // The authority is the package name plus ".qbupdate", so it has to match a FileProvider
        // declared with that authority.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".qbupdate", file);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK starts it as its
        // own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Reports four values: whether notifications are enabled, whether full-screen intents are
     * allowed, whether battery optimizations are ignored, and the SDK level.
     */
    public final Map getStatus() {
        PowerManager powerManager = (PowerManager) getSystemService("power");
        Boolean notificationsEnabled = new NotificationHelper(this).notificationManager.areNotificationsEnabled();
        int sdk = Build.VERSION.SDK_INT;
        // Below API 34 the full-screen permission is reported as granted without asking the
        // NotificationManager.
        boolean fullScreen = sdk < 34 || getNotificationManager().canUseFullScreenIntent();
        KeyValue[] entries = new KeyValue[4];
        entries[0] = new KeyValue("notifications", notificationsEnabled);
        entries[1] = new KeyValue("fullScreen", Boolean.valueOf(fullScreen));
        entries[2] = new KeyValue("battery", Boolean.valueOf(powerManager.isIgnoringBatteryOptimizations(getPackageName())));
        entries[3] = new KeyValue("sdk", Integer.valueOf(sdk));
        return MapUtils.mapOf(entries);
    }

    public final NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService("notification");
    }

    public final void showIncomingCall(int timeoutSeconds, String title, String body, String sound) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("qb_incoming", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 7501 with FLAG_UPDATE_CURRENT reuses and refreshes one PendingIntent for
        // every alert instead of stacking new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 7501, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (!soundLabels.containsKey(sound)) {
            sound = "phone_bell";
        }
        // There is one channel per sound because a channel is only created when absent, and its
        // sound cannot be changed after creation.
        String channelId = "qb_cuoc_" + sound;
        if (Build.VERSION.SDK_INT >= 26 && getNotificationManager().getNotificationChannel(channelId) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Cuốc mới · " + soundLabels.get(sound), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Báo cuốc mới toàn màn hình, chuông lặp tới khi nhận hoặc bỏ qua");
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{0, 900, 500, 900, 500, 900});
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setBypassDnd(true);
            // getIdentifier returns 0 when no raw resource "qb_<sound>" exists, in which case the
            // channel keeps the default sound.
            int identifier = getResources().getIdentifier("qb_" + sound, "raw", getPackageName());
            if (identifier != 0) {
                // The alarm usage attribute lets the ringtone play on the alarm stream, alongside
                // the Do Not Disturb bypass set above.
                notificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + identifier), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            }
            getNotificationManager().createNotificationChannel(notificationChannel);
        }
        NotificationBuilder notificationBuilder = new NotificationBuilder(this, channelId);
        notificationBuilder.notification.icon = R.drawable.ic_qb_notification;
        notificationBuilder.contentTitle = NotificationBuilder.limitCharSequenceLength(title);
        notificationBuilder.contentText = NotificationBuilder.limitCharSequenceLength(body);
        TextStyle textStyle = new TextStyle(8, false);
        textStyle.bigText = NotificationBuilder.limitCharSequenceLength(body);
        notificationBuilder.setStyle(textStyle);
        notificationBuilder.priority = Notification.PRIORITY_MAX;
        notificationBuilder.category = "call";
        notificationBuilder.visibility = Notification.VISIBILITY_PUBLIC;
        notificationBuilder.fullScreenIntent = pendingIntent;
        notificationBuilder.setFlag(Notification.FLAG_HIGH_PRIORITY, true);
        notificationBuilder.contentIntent = pendingIntent;
        // Ongoing keeps the user from swiping the alert away, while auto-cancel removes it once it
        // is tapped.
        notificationBuilder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        notificationBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        // Converts seconds to milliseconds, so the default 180 becomes 180000.
        notificationBuilder.timeoutAfter = timeoutSeconds * 1000L;
        Notification notification = notificationBuilder.build();
        // Repeat the sound until the notification is handled.
        notification.flags |= Notification.FLAG_INSISTENT;
        getNotificationManager().notify(7501, notification);
    }

    public final void applyIncomingFlags(Intent intent) {
        // Only intents from the alert's PendingIntent carry this extra, so ordinary launches and
        // shares leave the lock-screen behaviour untouched.
        if (intent == null || !intent.getBooleanExtra("qb_incoming", false)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    public final void configureEngine() {
        // The lambdas capture this activity, so every call runs against the current instance.
        channel("qb/alert").setMethodCallHandler((call, result) -> handleAlertCall(this, call, result));
        channel("qb/update").setMethodCallHandler((call, result) -> handleUpdateCall(this, call, result));
        // A share that started the app waits like one that came before the channel, and is sent once.
        String sharedText = extractSharedText(getIntent());
        if (sharedText != null) {
            this.pendingSharedText = sharedText;
        }
        // The channel is assigned before any buffered text is flushed, so a share arriving later
        // in onNewIntent is sent directly.
        this.shareChannel = channel("qb/share");
        if (this.pendingSharedText != null) {
            this.shareChannel.invokeMethod("shared", this.pendingSharedText, null);
            this.pendingSharedText = null;
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Set before super.onCreate, so toasts shown by validateUpdatePath have a context during
        // and after creation.
        ToastUtil.context = getApplicationContext();
        super.onCreate(bundle);
        applyIncomingFlags(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Applied before share handling, so relaunching through the alert notification always
        // wakes the screen, even when the intent is not a share.
        applyIncomingFlags(intent);
        String sharedText = extractSharedText(intent);
        if (sharedText == null) {
            return;
        }
        // If the channel is not attached yet, the text waits in pendingSharedText. A newer share
        // overwrites an undelivered one.
        MethodChannel channel = this.shareChannel;
        if (channel != null) {
            channel.invokeMethod("shared", sharedText, null);
        } else {
            this.pendingSharedText = sharedText;
        }
    }
}
