/*
 * Robolectric tests that drive MainActivity through its method channels, playing the Dart side. On
 * qb/alert the activity posts and cancels the incoming-call notification, wakes over the lock,
 * asks for permissions, opens settings screens and reports status. On qb/update it gives version
 * info, install permission, file digests and install intents, all limited to the update directory.
 * On qb/share it forwards shared text to Dart, holding it while no channel exists. Results are
 * read from the MethodResult each call returns, from Robolectric shadows of the notification
 * manager, the activity and toasts, and from the share channel's sentToDart list.
 */
package vn.norrenex.quoc_bao_service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.MethodCall;
import unnamed.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setupActivity runs onCreate, which calls configureEngine, so the channel handlers are set
     * before any test calls a channel.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    private MethodResult alert(String method, Object arguments) {
        // channel() makes an empty channel on first use, so a name that MainActivity never
        // configured answers notImplemented instead of failing.
        return activity.channel("qb/alert").call(method, arguments);
    }

    private MethodResult update(String method, Object arguments) {
        return activity.channel("qb/update").call(method, arguments);
    }

    private Notification incoming() {
        // Looks up the incoming notification by its id 7501; the shadow gives null once it has
        // been cancelled.
        return shadowOf(activity.getNotificationManager()).getNotification(7501);
    }

    private static String text(Notification notification, String key) {
        // A missing extra gives null and a NullPointerException on toString, so only call this for
        // keys the notification sets.
        return notification.extras.getCharSequence(key).toString();
    }

    private File updateFile(String name, String content) throws Exception {
        // The file goes into the directory that info reports, which the update calls accept;
        // Files.writeString needs that directory to exist already.
        File file = new File((String) ((Map) update("info", null).value).get("updateDir"), name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    private static Intent share(String text) {
        // A share is ACTION_SEND with EXTRA_TEXT; an ACTION_VIEW with the same extra is ignored.
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text);
    }

    private List<MethodCall> sentToDart() {
        // The stub appends each invokeMethod here in call order instead of sending it.
        return activity.channel("qb/share").sentToDart;
    }

    @Test
    public void launchConfiguresChannels() {
        // Only the three configured names exist, because no helper has created another channel
        // yet.
        assertEquals(Set.of("qb/alert", "qb/update", "qb/share"), activity.channels.keySet());
        MethodResult result = alert("status", null);
        assertEquals("success", result.answer);
        // The value is compared with an Integer, so a long 35 would not match.
        assertEquals(35, ((Map) result.value).get("sdk"));
    }

    @Test
    public void showIncomingPostsTheCallNotification() {
        // timeoutS is in seconds: 60 becomes the 60000 ms timeout checked below.
        assertEquals("success", alert("showIncoming", Map.of("title", "Cuốc 12", "body", "Bến Thành", "sound", "siren", "timeoutS", 60)).answer);
        Notification notification = incoming();
        // The channel id is qb_cuoc_ followed by the sound name.
        assertEquals("qb_cuoc_siren", notification.getChannelId());
        assertEquals("Cuốc 12", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Bến Thành", text(notification, Notification.EXTRA_TEXT));
        // The body also fills the big text, so the expanded view shows it as well.
        assertEquals("Bến Thành", text(notification, Notification.EXTRA_BIG_TEXT));
        assertEquals("call", notification.category);
        // The small icon is compared by raw resource id, so this number changes whenever the
        // generated resource ids change.
        assertEquals(2131165299, notification.getSmallIcon().getResId());
        assertEquals(60000, notification.getTimeoutAfter());
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or the shade is
        // opened.
        assertTrue((notification.flags & Notification.FLAG_INSISTENT) != 0);
        // Both the full-screen intent and the tap intent must reopen MainActivity with qb_incoming
        // set, the extra that makes it wake over the lock.
        for (Intent opened : new Intent[]{shadowOf(notification.fullScreenIntent).getSavedIntent(), shadowOf(notification.contentIntent).getSavedIntent()}) {
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
            assertTrue(opened.getBooleanExtra("qb_incoming", false));
        }
    }

    @Test
    public void showIncomingDefaultsAndHoldsTheTimeout() {
        // An empty argument map gives every default: sound phone_bell, title CUỐC MỚI, an empty
        // body and a 180-second timeout.
        alert("showIncoming", Map.of());
        Notification notification = incoming();
        assertEquals("qb_cuoc_phone_bell", notification.getChannelId());
        assertEquals("CUỐC MỚI", text(notification, Notification.EXTRA_TITLE));
        assertEquals("", text(notification, Notification.EXTRA_TEXT));
        assertEquals(180000, notification.getTimeoutAfter());
        // An unknown sound falls back to phone_bell, and 5 s is raised to 15 s.
        alert("showIncoming", Map.of("sound", "trumpet", "timeoutS", 5));
        assertEquals("qb_cuoc_phone_bell", incoming().getChannelId());
        assertEquals(15000, incoming().getTimeoutAfter());
        // 1200 s is cut to 900 s, so the timeout stays within 15 to 900 seconds.
        alert("showIncoming", Map.of("timeoutS", 1200));
        assertEquals(900000, incoming().getTimeoutAfter());
    }

    @Test
    public void eachSoundGetsItsOwnChannelOnce() {
        // mobile_ring comes twice, yet two distinct sounds must leave exactly two channels.
        for (String sound : new String[]{"mobile_ring", "three_tone", "mobile_ring"}) {
            alert("showIncoming", Map.of("sound", sound));
        }
        List<NotificationChannel> channels = shadowOf(activity.getNotificationManager()).getNotificationChannels();
        assertEquals(2, channels.size());
        for (NotificationChannel channel : channels) {
            // The text after the qb_cuoc_ prefix is the sound name, which keys both soundLabels
            // and the qb_ raw resource.
            String sound = channel.getId().substring("qb_cuoc_".length());
            assertEquals("Cuốc mới · " + MainActivity.soundLabels.get(sound), channel.getName().toString());
            // The pattern alternates off and on times in ms: no wait, then three 900 ms buzzes
            // separated by 500 ms pauses.
            assertArrayEquals(new long[]{0, 900, 500, 900, 500, 900}, channel.getVibrationPattern());
            int raw = activity.getResources().getIdentifier("qb_" + sound, "raw", activity.getPackageName());
            // The sound is an android.resource URI made of the package name and the raw id of
            // qb_<sound>.
            assertEquals(Uri.parse("android.resource://vn.norrenex.quoc_bao_service/" + raw), channel.getSound());
        }
    }

    @Test
    public void cancelIncomingRemovesTheNotification() {
        alert("showIncoming", Map.of());
        assertEquals("success", alert("cancelIncoming", null).answer);
        // Cancelling removes id 7501, so the lookup now gives null.
        assertNull(incoming());
    }

    @Test
    public void incomingIntentShowsOverTheLockUntilReleased() {
        // An activity launched with qb_incoming set is shown over the lock and turns the screen on
        // from creation.
        MainActivity woken = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("qb_incoming", true)).setup().get();
        assertTrue(shadowOf(woken).getShowWhenLocked());
        assertTrue(shadowOf(woken).getTurnScreenOn());
        // releaseLock is sent on this activity's own channel, because each activity keeps its own
        // channel map.
        assertEquals("success", woken.channel("qb/alert").call("releaseLock", null).answer);
        assertFalse(shadowOf(woken).getShowWhenLocked());
        assertFalse(shadowOf(woken).getTurnScreenOn());
    }

    @Test
    public void onlyAnIncomingIntentWakes() {
        // onNewIntent reacts to the qb_incoming extra, not to the arrival of a new intent as such.
        activity.onNewIntent(new Intent());
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertFalse(shadowOf(activity).getTurnScreenOn());
        activity.onNewIntent(new Intent().putExtra("qb_incoming", true));
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
    }

    @Test
    public void moveToBackMovesTheTask() {
        assertEquals("success", alert("moveToBack", null).answer);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void requestNotificationsAsksForThePermission() {
        assertEquals("success", alert("requestNotifications", null).answer);
        // The permission request is checked both by permission name and by request code 7502.
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(7502, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void settingsCallsOpenTheirScreens() {
        assertEquals("success", alert("openNotificationSettings", null).answer);
        // getNextStartedActivity takes started intents in order, so each later call sees the next
        // screen that was opened.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started.getAction());
        assertEquals("vn.norrenex.quoc_bao_service", started.getStringExtra("android.provider.extra.APP_PACKAGE"));
        // Notification settings name the app with the APP_PACKAGE extra, while these three screens
        // name it with a package: data URI.
        String[][] expected = {{"alert", "requestBattery", "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"}, {"alert", "openFullScreenSettings", "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT"}, {"update", "openInstallSettings", "android.settings.MANAGE_UNKNOWN_APP_SOURCES"}};
        for (String[] call : expected) {
            assertEquals("success", activity.channel("qb/" + call[0]).call(call[1], null).answer);
            started = shadowOf(activity).getNextStartedActivity();
            assertEquals(call[2], started.getAction());
            assertEquals("package:vn.norrenex.quoc_bao_service", started.getDataString());
        }
    }

    @Test
    public void statusIsReadFromTheSystem() {
        // The shadows set values that differ from the defaults, so the status can only match if it
        // is read from the system.
        shadowOf(activity.getNotificationManager()).setNotificationsEnabled(false);
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        Map status = (Map) alert("status", null).value;
        assertEquals(false, status.get("notifications"));
        assertEquals(true, status.get("battery"));
        // The map has exactly these four keys; fullScreen is present even though this test does
        // not set it.
        assertEquals(Set.of("notifications", "fullScreen", "battery", "sdk"), status.keySet());
    }

    @Test
    public void alertAnswersUnknownMethodsAndFailures() {
        // An unknown method is answered with notImplemented, not an error.
        assertEquals("notImplemented", alert("dance", null).answer);
        // A timeoutS given as a String makes showIncoming fail; the failure is answered as
        // alert_failed, with a message that names java.lang.String.
        MethodResult failed = alert("showIncoming", Map.of("timeoutS", "60"));
        assertEquals("alert_failed", failed.answer);
        assertTrue(((String) failed.value).contains("java.lang.String"));
    }

    @Test
    public void infoGivesTheVersionAndAnExistingUpdateDir() {
        Map info = (Map) update("info", null).value;
        // The value is compared with a Long, so the activity must report versionCode as a boxed
        // long.
        assertEquals(1L, info.get("versionCode"));
        assertEquals("1.0", info.get("versionName"));
        // The directory already exists once info has answered, and updateFile depends on that to
        // write into it.
        assertTrue(new File((String) info.get("updateDir")).isDirectory());
    }

    @Test
    public void canInstallFollowsThePermission() {
        // Robolectric's package manager refuses until setCanRequestPackageInstalls turns installs
        // on, and canInstall reads the setting afresh on each call.
        assertEquals(false, update("canInstall", null).value);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, update("canInstall", null).value);
    }

    @Test
    public void sha256GivesTheDigestThatSha256sumPrints() throws Exception {
        File apk = updateFile("app.apk", "abc");
        MethodResult result = update("sha256", Map.of("path", apk.getPath()));
        // The expected value is the lowercase hex SHA-256 of the three bytes "abc" written to the
        // file.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", result.value);
    }

    @Test
    public void updatePathsOutsideTheUpdateDirAreRefused() throws Exception {
        // A missing path is answered with update_failed and also shows a toast giving the reason.
        assertEquals("update_failed", update("sha256", Map.of()).answer);
        assertEquals("Thiếu đường dẫn", ShadowToast.getTextOfLatestToast());
        File dir = updateFile("app.apk", "abc").getParentFile();
        File outside = new File(activity.getFilesDir(), "app.apk");
        Files.writeString(outside.toPath(), "abc");
        File below = new File(dir, "old");
        below.mkdirs();
        Files.writeString(new File(below, "app.apk").toPath(), "abc");
        // Four paths are refused: a file outside the update directory, a .. path that climbs out
        // of it, a file one level below it, and that subdirectory itself. Only a file directly
        // inside the directory is accepted.
        for (String path : new String[]{outside.getPath(), dir + "/../app.apk", below + "/app.apk", below.getPath()}) {
            // Resetting the toasts makes each check see the toast of its own call, not one left
            // over from an earlier call.
            ShadowToast.reset();
            assertEquals("update_failed", update("install", Map.of("path", path)).answer);
            assertEquals("Tệp cập nhật không hợp lệ", ShadowToast.getTextOfLatestToast());
        }
        // No refused path may start an installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installOpensTheApkThroughTheFileProvider() throws Exception {
        File apk = updateFile("app.apk", "abc");
        // The system attaches the manifest's provider at the app's start, as a fresh process would.
        Robolectric.buildContentProvider(FileProvider.class).create(activity.getPackageManager().resolveContentProvider("vn.norrenex.quoc_bao_service.qbupdate", 0));
        assertEquals("success", update("install", Map.of("path", apk.getPath())).answer);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The URI is built from the authority, the qb_updates path name and the file name, never
        // from the file's absolute path.
        assertEquals("content://vn.norrenex.quoc_bao_service.qbupdate/qb_updates/app.apk", started.getDataString());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The read grant lets the package installer open the content URI it is handed.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The update channel, too, answers unknown methods with notImplemented.
        assertEquals("notImplemented", update("dance", null).answer);
    }

    @Test
    public void aShareReachingTheRunningAppIsSent() {
        // The text is trimmed before it is cut to 2000 characters: two spaces, 2100 x's and a
        // newline give 2000 x's. Cutting first would leave only 1998 x's.
        activity.onNewIntent(share("  " + "x".repeat(2100) + "\n"));
        assertEquals(1, sentToDart().size());
        assertEquals("shared", sentToDart().get(0).method);
        assertEquals("x".repeat(2000), sentToDart().get(0).arguments);
        // Text that is blank after trimming sends nothing, and ACTION_VIEW is not a share, so the
        // count stays at 1.
        activity.onNewIntent(share(" \t "));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "hi"));
        assertEquals(1, sentToDart().size());
    }

    @Test
    public void aShareThatStartsTheAppIsSentOnce() {
        // A share in the launch intent is sent once the channel is configured, and the pending
        // slot is emptied after sending.
        MainActivity started = Robolectric.buildActivity(MainActivity.class, share(" chào ")).setup().get();
        List<MethodCall> sent = started.channel("qb/share").sentToDart;
        assertEquals(1, sent.size());
        assertEquals("chào", sent.get(0).arguments);
        assertNull(started.pendingSharedText);
    }

    @Test
    public void aShareBeforeTheChannelWaitsForIt() {
        // With shareChannel null, incoming shares are held in pendingSharedText instead of being
        // sent.
        activity.shareChannel = null;
        activity.onNewIntent(share("first"));
        // Only the latest share is held, so second replaces first.
        activity.onNewIntent(share("second"));
        assertEquals("second", activity.pendingSharedText);
        assertTrue(sentToDart().isEmpty());
        // channel() returns the existing map entry, so sentToDart is the same list before and
        // after configureEngine sends the held text.
        activity.configureEngine();
        assertEquals(1, sentToDart().size());
        assertEquals("second", sentToDart().get(0).arguments);
    }
}
