/*
 * Drives CameraPreview the way a user reaches it, through the start screen's camera button, using
 * a shadow camera that returns a fixed two-colour JPEG. setUp builds that JPEG before each test.
 * openCamera starts the preview, applies extra camera parameters and fires the surface and
 * first-frame callbacks. pressShutter and takePhoto then walk the autofocus and capture path and
 * decode the file that PicPreview is handed. Tests cover where photos are saved, a double tap,
 * undecodable data, the suit buttons, the flash and white-balance controls, and switching cameras.
 * JPEG compression shifts colours, so pixels are compared with a tolerance rather than exactly.
 */
package com.garlerix.WW2soldiersuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes bitmap drawing, JPEG compression and decoding real, so the pixel
 * checks mean something; the Config line installs the shadow camera for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraPreviewTest.ShadowJpegCamera.class)
public class CameraPreviewTest {

    /**
     * LEFT and RIGHT are painted into the two halves of the test JPEG. SUIT_1 and SUIT_21 are the
     * colours the tests expect at the suit sample point for the first and the twenty-first suit.
     */
    static final int LEFT = 0xffcc0000, RIGHT = 0xff0000cc, SUIT_1 = 0xff556b2f, SUIT_21 = 0xffd2691e;

    /**
     * The device's camera: hands the shutter a real 320x240 JPEG, red on the left, blue on the
     * right, once the capture is done, and refuses another capture while one is under way.
     */
    @Implements(Camera.class)
    public static class ShadowJpegCamera extends ShadowCamera {
        /**
         * Static so setUp can set it before the activity opens the camera; left null, the callback
         * receives an empty array instead.
         */
        static byte[] jpeg;
        /**
         * The Camera this shadow belongs to, passed back to the picture callback as a device would
         * pass it.
         */
        @RealObject Camera real;
        /**
         * Per-camera flag, true from a takePicture call until its posted callback runs.
         */
        boolean capturing;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpegCallback) {
            // Models a device that refuses overlapping captures;
            // aSecondTapWhileTheFirstPhotoIsTakenStillSavesIt expects this exact message as a
            // toast.
            if (capturing)
                throw new RuntimeException("takePicture failed");
            capturing = true;
            // The callback is posted, so it runs only when a test idles the main looper; the
            // shutter and raw callbacks are never called.
            new Handler(Looper.getMainLooper()).post(() -> {
                capturing = false;
                // An empty array cannot be decoded, which dataThatDoesNotDecodeGivesTheErrorToast
                // relies on.
                jpegCallback.onPictureTaken(jpeg == null ? new byte[0] : jpeg, real);
            });
        }
    }

    /**
     * Kept so a test can pause and resume the activity; camera is that activity.
     */
    private ActivityController<CameraPreview> controller;
    private CameraPreview camera;

    @Before
    public void setUp() {
        // Points news.url at port 1 on the loopback address, so a news load that reads it reaches
        // no real server.
        System.setProperty("news.url", "http://127.0.0.1:1/news.xml");
        // 320x240 picture: x 0 to 160 is LEFT and x 160 to 320 is RIGHT, so any rotation or
        // mirroring shows in where each colour ends up.
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint();
        paint.setColor(LEFT);
        canvas.drawRect(0, 0, 160, 240, paint);
        paint.setColor(RIGHT);
        canvas.drawRect(160, 0, 320, 240, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 keeps the colours within the tolerance of near.
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        ShadowJpegCamera.jpeg = out.toByteArray();
    }

    /**
     * Only facing is set; the orientation stays at its default.
     */
    private static Camera.CameraInfo info(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        return info;
    }

    /** From the start screen's camera button to the first preview frame, which sets up the controls. */
    private void openCamera(int cameras, String... flatParameters) {
        // Camera 0 is always the back camera, and camera 1 is the front one only when two cameras
        // are asked for.
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK));
        if (cameras > 1)
            ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT));
        // Going through the start screen means MainActivity's onCreate runs before CameraPreview
        // starts, and the preview gets the intent the button really sends.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.cameraButt).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(CameraPreview.class, intent).setup();
        camera = controller.get();
        // flatParameters are key, value pairs: ("focus-mode", "infinity") becomes
        // parameters.set("focus-mode", "infinity"). They are applied before the surface and
        // first-frame callbacks, so the controls are set up from them; an odd count throws at i +
        // 1.
        Camera.Parameters parameters = camera.camera.getParameters();
        for (int i = 0; i < flatParameters.length; i += 2)
            parameters.set(flatParameters[i], flatParameters[i + 1]);
        camera.camera.setParameters(parameters);

        // Assumes the preview container is the first child of the content root and the SurfaceView
        // is its first child.
        ViewGroup preview = (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview.getChildAt(0))).getFakeSurfaceHolder();
        // The fake holder does not create a surface by itself, so each registered callback gets
        // surfaceCreated by hand, then a 480 wide by 800 high portrait surfaceChanged.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, 480, 800);
        // The frame's content does not matter; per the doc above, the first frame sets up the
        // controls.
        shadowOf(camera.camera).invokePreviewCallback(new byte[0]);
    }

    private void click(int id) {
        camera.findViewById(id).performClick();
        // Runs work the click posted, such as a capture callback or a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int suitColour(ImageView suit) {
        // Reads pixel (60, 150), so the suit bitmap must be at least 61 by 151.
        return ((BitmapDrawable) suit.getDrawable()).getBitmap().getPixel(60, 150);
    }

    /**
     * Sums absolute red, green and blue differences and ignores alpha. Differences of 14, 10 and
     * 20 sum to 44 and pass; 30, 20 and 10 sum to 60 and fail, because the bound is strict.
     */
    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) < 60;
    }

    private static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected), near(expected, actual));
    }

    /** The camera's focus mode is auto, so the shot waits for the device to report focus. */
    private void pressShutter() {
        click(R.id.shutterButt);
        // With the default focus mode, the shutter must ask for autofocus before any capture.
        assertTrue(shadowOf(camera.camera).hasRequestedAutoFocus());
        // Reports success, then idles so the posted JPEG callback saves the photo.
        shadowOf(camera.camera).invokeAutoFocusCallback(true, camera.camera);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shutter, then the photo that PicPreview is handed. */
    private Bitmap takePhoto(File folder) {
        pressShutter();
        // Reading the started intent consumes it, so a second read returns null.
        Intent preview = shadowOf(camera).getNextStartedActivity();
        assertEquals(PicPreview.class.getName(), preview.getComponent().getClassName());
        File saved = new File(preview.getStringExtra("img_path"));
        assertEquals(folder, saved.getParentFile());
        // Name form is IMG_, eight digits, underscore, six digits, then .jpg.
        assertTrue(saved.getName(), saved.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(camera.isFinishing());
        return BitmapFactory.decodeFile(saved.getPath());
    }

    @Test
    public void shutterSavesTheUprightPhotoUnderTheSuitInDcimCamera() {
        // With no save settings, photos go to DCIM/Camera. The 320x240 shot comes back 240x320,
        // with the left half on top and the right half below (a quarter turn clockwise), and the
        // suit at bottom centre.
        openCamera(1);
        Bitmap photo = takePhoto(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"));
        assertEquals(240, photo.getWidth());
        assertEquals(320, photo.getHeight());
        assertNear(LEFT, photo.getPixel(10, 40));
        assertNear(RIGHT, photo.getPixel(10, 300));
        assertNear(SUIT_1, photo.getPixel(120, 300));
    }

    @Test
    public void saveFolderSettingChangesWherePhotosGo() {
        // menuSaveTarget true with menuSaveFilePath "Soldiers" moves saving to Soldiers under the
        // external storage root.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("menuSaveTarget", true).putString("menuSaveFilePath", "Soldiers").commit();
        openCamera(1);
        takePhoto(new File(Environment.getExternalStorageDirectory(), "Soldiers"));
    }

    @Test
    public void aSecondTapWhileTheFirstPhotoIsTakenStillSavesIt() {
        // Infinity focus skips the autofocus wait, so each tap goes straight to takePicture. The
        // second tap comes before the looper idles, so the shadow throws and the toast shows its
        // message. Idling afterwards still finishes the first capture.
        openCamera(1, "focus-mode", "infinity");
        camera.findViewById(R.id.shutterButt).performClick();
        camera.findViewById(R.id.shutterButt).performClick();
        assertEquals("takePicture failed", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PicPreview.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dataThatDoesNotDecodeGivesTheErrorToast() {
        // A null JPEG makes the callback deliver zero bytes, so saving fails with a toast and
        // PicPreview is never started.
        ShadowJpegCamera.jpeg = null;
        openCamera(1);
        pressShutter();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error saving file"));
        assertEquals(null, shadowOf(camera).getNextStartedActivity());
    }

    @Test
    public void suitButtonsWrapOverAllTwentyOneSuitsAndShortButtonsDoNothing() {
        openCamera(1);
        ImageView suit = (ImageView) camera.findViewById(R.id.suit_img);
        assertNear(SUIT_1, suitColour(suit));
        // Right from suit 1 wraps to suit 21, and left from 21 wraps back to 1.
        click(R.id.suitRightButt);
        assertNear(SUIT_21, suitColour(suit));
        click(R.id.suitLeftButt);
        assertNear(SUIT_1, suitColour(suit));

        // The short buttons are clicked only to check that they do not close the activity.
        click(R.id.shortLeftButt);
        click(R.id.shortRightButt);
        assertTrue(!camera.isFinishing());
    }

    @Test
    public void flashAndWhiteBalanceCycleThroughSupportedModesOrHide() {
        openCamera(1);
        // With the shadow's default parameters, the white-balance button is hidden and flash steps
        // on, off, auto from its starting mode.
        assertEquals(View.GONE, camera.findViewById(R.id.wbButt).getVisibility());
        for (String flash : new String[] { "on", "off", "auto" }) {
            click(R.id.flashButt);
            assertEquals(flash, camera.camera.getParameters().getFlashMode());
        }

        // Reopens with no flash modes and two white-balance modes: flash hides, and white balance
        // goes from auto to daylight and wraps back to auto.
        openCamera(1, "flash-mode-values", "", "whitebalance-values", "auto,daylight", "whitebalance", "auto");
        assertEquals(View.GONE, camera.findViewById(R.id.flashButt).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.wbButt).getVisibility());
        click(R.id.wbButt);
        assertEquals("daylight", camera.camera.getParameters().getWhiteBalance());
        click(R.id.wbButt);
        assertEquals("auto", camera.camera.getParameters().getWhiteBalance());
    }

    @Test
    public void switchCameraWithOneCameraShowsTheAlert() {
        openCamera(1);
        // With one camera, switching opens an alert instead of another camera.
        click(R.id.swtCamButt);
        assertEquals("You got only 1 camera!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void switchToTheFrontCameraMirrorsThePhoto() {
        openCamera(2);
        // Switching opens camera 1 and sets the private frontFacing field, which is read by
        // reflection. The saved photo is mirrored, so RIGHT is now on top.
        click(R.id.swtCamButt);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue((Boolean) ReflectionHelpers.getField(camera, "frontFacing"));
        Bitmap photo = takePhoto(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"));
        assertNear(RIGHT, photo.getPixel(10, 40));
        assertNear(LEFT, photo.getPixel(10, 300));
    }

    @Test
    public void leavingAfterTheFrontCameraComesBackToTheBackOneUnmirrored() {
        openCamera(2);
        click(R.id.swtCamButt);
        // Pausing and resuming reopens camera 0 and clears the mirroring, so LEFT is back on top.
        controller.pause().resume();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Bitmap photo = takePhoto(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"));
        assertNear(LEFT, photo.getPixel(10, 40));
        assertNear(RIGHT, photo.getPixel(10, 300));
    }
}
