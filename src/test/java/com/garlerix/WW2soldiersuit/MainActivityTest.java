/*
 * Tests the start screen as the launcher would start it. The tests check the suit archive copy and
 * the one-day reminder alarm, the camera, settings and about buttons, and the picker result
 * reaching EditPhoto for both file and content URIs. They also check the settings screen's four
 * options and the notification that the reminder alarm produces. launch resolves the activity
 * through the package manager's launch intent, so the manifest's launcher entry is checked as
 * well. MediaProvider answers MainActivity's media query with a single row that holds a file path.
 */
package com.garlerix.WW2soldiersuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Application context, used to reach the alarm and notification services.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void noNewsServer() {
        // Port 1 on the loopback address leaves any news load that reads this property without a
        // server.
        System.setProperty("news.url", "http://127.0.0.1:1/news.xml");
    }

    /** Starts the activity that the manifest names for the launcher, as Android would. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Returns the intent that the manifest declares for the launcher; asSubclass fails if the
        // named class is not an Activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    private Intent clickAndGetStarted(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        // Consumes the started intent; returns null if nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchCopiesTheSuitArchiveAndSchedulesTheReminder() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof MainActivity);
        File archive = new File(activity.getExternalCacheDir(), "cache.db");
        // A non-empty file shows the asset was copied into the external cache.
        assertTrue(archive.length() > 0);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        long inADay = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
        // A one-minute margin allows for the time between scheduling and this check.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - inADay) < 60000);

        // Launching again reuses the same PendingIntent, so the alarm is replaced rather than a
        // second one added.
        launch();
        assertEquals("each launch replaces the alarm", 1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void buttonsOpenCameraSettingsAndAbout() throws Exception {
        Activity activity = launch();
        assertEquals(CameraPreview.class.getName(),
                clickAndGetStarted(activity, R.id.cameraButt).getComponent().getClassName());
        assertEquals(Prefs.class.getName(),
                clickAndGetStarted(activity, R.id.settingsButt).getComponent().getClassName());
        activity.findViewById(R.id.aboutButt).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickedPictureReachesEditPhotoAndACancelledPickerChangesNothing() throws Exception {
        Activity activity = launch();
        Intent pick = clickAndGetStarted(activity, R.id.editButt);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A cancelled result returns early, before data is read, so a null intent is fine here.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A file URI is passed on unchanged, and EditPhoto can open it and show the picture.
        File picture = TestPictures.file("picked.jpg", 40, 30, 0xff3366cc);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditPhoto.class.getName(), edit.getComponent().getClassName());
        assertEquals(picture.getPath(), edit.getData().getPath());

        EditPhoto editPhoto = Robolectric.buildActivity(EditPhoto.class, edit).setup().get();
        assertTrue(!editPhoto.isFinishing());
        assertNotNull(((ImageView) editPhoto.findViewById(R.id.editPhotoPic)).getDrawable());

        MatrixCursor media = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
        media.addRow(new Object[] { picture.getPath() });
        ShadowContentResolver.registerProviderInternal("media", new MediaProvider(media));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(Uri.fromFile(picture), shadowOf(activity).getNextStartedActivity().getData());
    }

    /** The gallery's media store, holding one picture. */
    static class MediaProvider extends ContentProvider {
        /**
         * Returned for every query, whatever the URI or columns; MainActivity closes it after
         * reading, so each provider serves one lookup.
         */
        private final Cursor cursor;

        MediaProvider(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return cursor; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void settingsScreenListsTheOptions() throws Exception {
        Intent settings = clickAndGetStarted(launch(), R.id.settingsButt);
        Prefs prefs = Robolectric.buildActivity(Prefs.class, settings).setup().get();
        // Exactly four preferences, including the save keys that CameraPreviewTest and
        // EditPhotoTest write.
        assertEquals(4, prefs.getPreferenceScreen().getPreferenceCount());
        for (String key : new String[] { "menuSaveTarget", "menuSaveFilePath", "showMaskByDefault", "menuUseSoundEffect" })
            assertNotNull(key, prefs.findPreference(key));
    }

    @Test
    public void reminderAlarmPostsANotificationThatOpensTheStartScreen() throws Exception {
        launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Sending the alarm's PendingIntent starts ShowNotification as a service, and create then
        // runs it.
        alarms.getNextScheduledAlarm().operation.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ShowNotification.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ShowNotification.class, started).create();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 100, and its title must be one of the noti_EN
        // strings.
        Notification notification = shadowOf(manager).getNotification(100);
        String title = shadowOf(notification).getContentTitle().toString();
        assertTrue(title, Arrays.asList(context.getResources().getStringArray(R.array.noti_EN)).contains(title));
        // Tapping the notification opens the start screen.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }
}
