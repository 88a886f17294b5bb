/*
 * Runs a full-screen camera screen that draws a chosen suit picture over the live preview and
 * bakes that picture into each saved photo. onCreate stacks the Preview surface, the suit and
 * short layers and the control buttons. onResume opens the camera and hands it to Preview, whose
 * listener stores the chosen preview size and calls setupControls when it reports state 0. Suit
 * pictures are streamed out of a password-protected zip in the external cache directory into one
 * shared suitBitmap. A shutter press runs takePhoto, an optional auto focus, takePicture and then
 * savePicture, which writes a rotated JPEG, opens PicPreview and finishes this activity.
 */
package com.garlerix.WW2soldiersuit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.unzip.UnzipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CameraPreview extends Activity {

    /**
     * Camera opened in onResume or switchCamera and released in onPause or before a switch;
     * Preview is given the same instance, and takePhoto and the setters reach it through
     * preview.camera.
     */
    Camera camera;
    /**
     * Read once in onCreate from Camera.getNumberOfCameras; switchCamera wraps indexes modulo this
     * value.
     */
    int numberOfCameras;
    /**
     * Index of the open camera; onResume resets it to backCameraId and switchCamera advances it by
     * one with wrap-around.
     */
    int currentCameraIndex;
    /**
     * Set by the onCreate scan to the last back-facing index found; stays 0 if no camera reports
     * back-facing.
     */
    int backCameraId;
    private Preview preview;

    /**
     * Set by Preview's onPreviewSizeChosen; savePicture compares the decoded photo with it, so it
     * must be non-null before a picture arrives.
     */
    Camera.Size previewSize = null;


    /**
     * Supported values read in setupControls; only flashModes and whiteBalanceModes drive buttons,
     * and either may be null when the device reports none.
     */
    private List<String> antibandingModes = null;
    private List<String> flashModes = null;
    private List<String> focusModes = null;
    private List<String> meteringModes = null;
    private List<String> sceneModes = null;
    private List<String> whiteBalanceModes = null;
    private List<Camera.Size> pictureSizes = null;
    private List<Camera.Size> previewSizes = null;
    /**
     * Effect, ISO and metering lists come from the flattened parameter string, and setupControls
     * fills each one only once.
     */
    private List<String> effectModes = null;
    private List<String> isoModes = null;

    private final int modeNone = 0;
    private final int modeSingle = 1;

    public final int rateDialogId = 2;

    private final int flagNone = 0;
    private final int flagSet = 1;

    private int zoomLevel = 0;

    private int exposureIndex = 0;
    private int whiteBalanceIndex = 0;
    private int flashModeIndex = 0;

    private int isoIndex = 0;

    String pictureFormat = "raw";

    private boolean recording = false;
    private int focusAttempts = 0;
    private int retryCounter = 0;

    private boolean autoFocusEnabled = false;
    private boolean focusing = false;
    private boolean focusComplete = false;
    private boolean flashEnabled = false;
    private boolean touchEnabled = false;
    private boolean autoExposureLocked = false;

    /**
     * Full path passed with state 1 of onFrameAvailable, stored before dialog rateDialogId is
     * shown.
     */
    public String selectedPath = "";

    /**
     * True while a front-facing camera is open; savePicture then adds a horizontal mirror to the
     * rotation.
     */
    private boolean frontFacing = false;




    private final int retryLimit = 0;
    private boolean cameraReady = true;
    private boolean pictureTaken = false;
    private int cameraState = 0;


    /*** UI elements ***/

    private LayoutInflater inflater = null;

    private ImageButton whiteBalanceButton = null;
    private ImageButton flashButton = null;
    private ImageButton switchCameraButton = null;
    private ImageButton shutterButton = null;


    private ImageView suitImage = null;
    private ImageButton suitLeftButton = null;
    private ImageButton suitRightButton = null;

    private ImageView shortImage = null;
    private ImageButton shortLeftButton = null;
    private ImageButton shortRightButton = null;

    private boolean adsEnabled = false;
    private boolean promoEnabled = false;

    /**
     * The only decoded suit picture; loadSuitBitmap recycles the previous one before replacing it,
     * and savePicture and onDestroy recycle and null it.
     */
    private Bitmap suitBitmap = null;
    AdManager adManager = null;


    /**
     * Entry names inside the cache.db archive; suitIndex selects one and the suit buttons step
     * through them with wrap-around.
     */
    private final String[] suitFileNames = { "s1.png",
        "s2.png", "s3.png", "s4.png", "s5.png",
        "s6.png", "s7.png", "s8.png", "s9.png",
        "s10.png", "s11.png", "s12.png", "s13.png",
        "s14.png", "s15.png", "s16.png", "s17.png",
        "s18.png", "s19.png", "s20.png", "s21.png"
    };

    /**
     * Drawable ids for the short layer; while the array is empty, both short buttons return
     * without doing anything.
     */
    private final int[] shortImageIds = {
    };

    private int suitIndex = 0;
    private int shortIndex = 0;

    /**
     * Clicks on either suit button go into clickCount; the 31st click since the last reset shows
     * the rate prompt and sets the count back to 0.
     */
    private final int maxClicks = 30;
    private int clickCount = 0;

    /**
     * Adds the char codes, multiplies the sum by 16 through the shift, and keeps the last four
     * decimal digits. For "ab": 97 + 98 = 195, 195 << 4 = 3120, 3120 % 10000 = 3120, returned as
     * "3120".
     */
    private String computeChecksum(String originalString) {
        char[] c = originalString.toCharArray();
        int sum = 0;

        for (int i=0; i<c.length; i++) {
            sum += c[i];
        }

        int check = ( sum << 4 ) % 10000;
        Integer checksum = new Integer(check);
        return checksum.toString();
    }

    /**
     * Recycles the previous suit bitmap first so only one is held, then decodes the stream; if
     * BitmapFactory cannot decode it, suitBitmap becomes null and the image view is cleared. The
     * caller closes the stream.
     */
    private void loadSuitBitmap(InputStream file) {
        if ( suitBitmap != null && !suitBitmap.isRecycled() ) suitBitmap.recycle();
        suitBitmap = BitmapFactory.decodeStream(file);
        suitImage.setImageBitmap(suitBitmap);
    }

    /**
     * Reads one comma-separated value list out of a flattened Camera.Parameters string of
     * key=value pairs joined by semicolons. Example: params "effect-values=none,mono;x=1" with key
     * "effect-values" takes the text after the first '=', cuts it at ';' to "none,mono", and
     * appends "none" then "mono". Null arguments or an absent key add nothing; an empty value
     * appends one empty string.
     */
    private void parseParamList(String params, String key, List<String> supportedList) {
        if ( ( params == null ) || ( key == null ) || ( supportedList == null ) ) return;
        int start = params.indexOf(key);

        if ( start == -1 ) return;

        String rest = params.substring(start);
        String paramsList = rest.substring(rest.indexOf("=") + 1);
        int end = paramsList.indexOf(";");

        if ( end != -1 ) {
            paramsList = paramsList.substring(0, end);
        }
        end = paramsList.indexOf(",");

        // Each pass appends the text before the next comma and drops it; the tail after the last
        // comma is appended after the loop.
        while ( end != -1 ) {
            String s = paramsList.substring(0, end);
            supportedList.add(s);
            paramsList = paramsList.substring(end + 1);
            end = paramsList.indexOf(",");
        }
        supportedList.add(paramsList);
    }

    /* add suit images */
    private boolean savePicture(byte[] rawPicture, Camera camera) {
        // Decodes the JPEG bytes, draws them rotated into a portrait bitmap, scales the suit
        // bitmap over the whole frame, writes the result as JPEG and opens PicPreview. Returns
        // true on success and false after a toast on any exception; either way the finally block
        // frees the bitmaps, drops suitBitmap and finishes this activity.
        FileOutputStream fos = null;
        String dateString = null;
        File file = null;
        Bitmap rawBitmap = null;
        Bitmap outBitmap = null;
        BitmapFactory.Options opts = null;
        Canvas canvas = null;
        Matrix matrix = null;

        try {
            final Date date = new Date();

            // Builds IMG_ plus year, month and day, an underscore, then hour, minute and second;
            // Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1. Two
            // photos taken in the same second get the same name, and the later one overwrites the
            // earlier.
            dateString = String.format("IMG_%d%02d%02d_%02d%02d%02d.jpg", ( date.getYear() + 1900 ),
                ( date.getMonth() + 1 ), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());

            // With a save target set in Prefs the photo goes under that path relative to external
            // storage, otherwise into the Camera folder of the public DCIM directory.
            if ( Prefs.isSaveTargetEnabled(this) ) {
                file = new File(Environment.getExternalStorageDirectory(),
                        Prefs.getSaveFilePath(this) + "/" + dateString);
            } else {
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath()
                    + "/Camera";
                file = new File(path, dateString);
            }
            File parent = new File(file.getParent());

            // Creates missing folders so the FileOutputStream below can open the file.
            if (!parent.exists()) parent.mkdirs();

            fos = new FileOutputStream(file);

        	opts = new BitmapFactory.Options();

            // Decoding with opts fills opts.outWidth and opts.outHeight with the photo size, which
            // the matrix and the output bitmap below use.
            rawBitmap = BitmapFactory.decodeByteArray(rawPicture, 0, rawPicture.length, opts);

            // A mismatch with the preview size is only logged; the output is still built from the
            // photo's own size.
            if ( ( rawBitmap.getHeight() != previewSize.height )
                    || ( rawBitmap.getWidth() != previewSize.width)) {
                Log.w("SuitsCam", "picsize=" + opts.outWidth
                    + ":" + opts.outHeight + " previewSize=" + previewSize.width
                    + ":" + previewSize.height);
            }

            matrix = new Matrix();

            // Turns the landscape sensor image into portrait. Back camera with a 640x480 photo:
            // rotating 90 degrees moves x into -480..0 and y into 0..640, and shifting by
            // outHeight 480 lands it in 0..480 by 0..640, the output bitmap's size.
            if ( frontFacing ) {
                matrix.postRotate(-90);
                matrix.postTranslate(0, opts.outWidth);
                // setScale replaces the whole matrix, so the rotation and shift just above are
                // dropped. The steps that remain mirror x into -640..0, shift by outWidth back to
                // 0..640, then rotate and shift as for the back camera, giving a mirrored portrait
                // image.
                matrix.setScale(-1,1);
                matrix.postTranslate(opts.outWidth,0);
                matrix.postRotate(90);
                matrix.postTranslate(opts.outHeight, 0);
            } else {
                matrix.postRotate(90);
                matrix.postTranslate(opts.outHeight, 0);
            }

            // Width and height are swapped against the photo, e.g. 480x640 for a 640x480 photo.
            outBitmap = Bitmap.createBitmap(opts.outHeight, opts.outWidth,
                    Bitmap.Config.ARGB_8888);

            canvas = new Canvas(outBitmap);

            // Fills the canvas with one opaque colour before the photo is drawn over it.
            canvas.drawColor(0xffebc2bb);

            canvas.drawBitmap(rawBitmap, matrix, null);

            // Cleared so the suit is drawn with scaling only, not with the photo's rotation.
            matrix.reset();

            // Size of the rotated photo, equal to the output bitmap's width and height.
            int base_w = rawBitmap.getHeight();
            int base_h = rawBitmap.getWidth();

            // Stretches the suit over the whole frame with separate x and y factors: a 720x1280
            // suit on a 480x640 output scales by about 0.667 and 0.5. suitBitmap must be loaded
            // here; otherwise the exception goes to the catch.
            matrix.postScale( (float) base_w / suitBitmap.getWidth() , (float) base_h / suitBitmap.getHeight() );

            canvas.drawBitmap(suitBitmap, matrix, null);

            // JPEG at quality 80; closing the stream here flushes the file before PicPreview opens
            // it by path.
            outBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();

            /* Launch PicPreview */
            final Intent intent = new Intent(this, PicPreview.class);
            intent.putExtra("img_path", file.getAbsolutePath());
            // NO_AD_SHOWN is added only when an AdManager exists and reports that no ad was shown.
            if ( adManager != null ) {
                if ( !adManager.isAdShown() ) {
                    intent.putExtra("NO_AD_SHOWN", true);
                }
            }
            startActivity(intent);


            return true;
        } catch (Exception e) {
            Toast.makeText(this, "Error saving file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            // A file that was opened holds no photo, so it is removed.
            if ( fos != null ) file.delete();
            return false;
        } finally {
            // Runs after success and failure alike; closing the stream a second time after the
            // close above has no effect.
            if ( fos != null ) try { fos.close(); } catch (Exception e) {}
            if (rawBitmap != null && !rawBitmap.isRecycled())
                rawBitmap.recycle();
            if (outBitmap != null && !outBitmap.isRecycled())
                outBitmap.recycle();

            // The suit picture is dropped as well, so nothing of this activity's bitmaps survives
            // the finish below.
            if ( ( suitBitmap != null ) && !suitBitmap.isRecycled() )
                suitBitmap.recycle();
            suitBitmap = null;

            if ( adManager != null ) {
                if ( adManager.isAdShown() ) adManager.setAdShown(false);
            }

            // The activity ends whether or not saving succeeded.
            CameraPreview.this.finish();
        }
    }

    /**
     * The shutter and raw callbacks do nothing; they are passed to takePicture only alongside the
     * JPEG callback.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };


    Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };


    /**
     * Receives the compressed JPEG bytes and hands them to savePicture, which also finishes the
     * activity.
     */
    Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            savePicture(data, camera);
        }
    };

    /**
     * Takes a picture with the camera held by Preview. When the focus mode is auto it runs one
     * auto-focus pass first, and the capture happens in autoFocusTakeCallback; other focus modes
     * capture at once. A RuntimeException from takePicture is shown as a toast.
     */
    private void takePhoto() {
        if ( preview == null ) return;

        if ( preview.camera == null ) return;

        Camera.Parameters params = preview.camera.getParameters();
        String focusMode = params.getFocusMode();

        if ((params != null) && (focusMode != null)) {
            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                preview.camera.autoFocus(autoFocusTakeCallback);
            } else {
                /* No auto focus: take the picture right away. */
                try {
                    preview.camera.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
                } catch (RuntimeException e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            try {
                preview.camera.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
            } catch (RuntimeException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Captures whether or not focusing succeeded; the success flag is not checked.
     */
    Camera.AutoFocusCallback autoFocusTakeCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            try {
                preview.camera.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
            } catch (RuntimeException e) {
                Toast.makeText(CameraPreview.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(CameraPreview.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Ends a touch-focus pass: clears focusing so the next touch may start another, and sets
     * focusComplete.
     */
    Camera.AutoFocusCallback focusLockCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            focusing = false;
            focusComplete = true;
        }
    };

    /* Starts an auto focus on touch down when enabled and not already focusing. */
    View.OnTouchListener focusTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The cast requires the listener to be attached to an ImageView.
            ImageView touchedView = (ImageView) view;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Only a press starts focusing, and only when touch focus is enabled and no
                    // pass is running; the flags block overlapping autoFocus calls until
                    // focusLockCallback runs.
                    if (autoFocusEnabled && !focusing) {
                        focusComplete = false;
                        focusing = true;
                        Camera.Parameters parameters = preview.camera.getParameters();
                        preview.camera.setParameters(parameters);
                        preview.camera.autoFocus(focusLockCallback);
                    }
                    break;
                default:
                    break;
            }
            // Returning true consumes every event, so the view keeps receiving the rest of the
            // gesture.
            return true;
        }
    };



    /* Loads the named suit image from the archive in the external cache dir. */
    private void extractArchiveEntry(final String entryName) {
        // Opens cache.db in the external cache directory, supplies the password when the archive
        // is encrypted, and streams the named entry straight into loadSuitBitmap without writing
        // it out. The extractFile path under the cache directory is built only to create its
        // parent folders and to receive the entry's file attributes. A missing entry or any
        // exception is printed and ignored; a failure before loadSuitBitmap leaves the previous
        // suit image on screen.
        FileHeader fh = null;
        String extFileName = null;
        File extractFile = null;
        String tmpDir = null;

        try {
            ZipFile zipFile = new ZipFile(this.getExternalCacheDir() + "/cache.db");
            tmpDir = this.getExternalCacheDir().getAbsolutePath();

            if (zipFile.isEncrypted()) {
                // The password is MainActivity.passwordPrefix followed by computeChecksum of the
                // package name, so it depends on the package name.
                zipFile.setPassword(MainActivity.passwordPrefix + computeChecksum(getPackageName()));
            }

            fh = zipFile.getFileHeader(entryName);
            if (fh != null) {
                extFileName = tmpDir + System.getProperty("file.separator") +
                    fh.getFileName();
                extractFile = new File(extFileName);
                // A directory entry holds no picture; its folder is created and nothing is loaded.
                if (fh.isDirectory()) {
                    extractFile.mkdirs();
                    return;
                }
                File parentDir = extractFile.getParentFile();
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }
                ZipInputStream is = zipFile.getInputStream(fh);
                // Decodes straight from the zip stream, which is closed only after decoding.
                loadSuitBitmap(is);
                is.close();
                UnzipUtil.applyFileAttributes(fh, extractFile);
            } else {
                System.err.println("FileHeader does not exist");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Applies one of the known flash modes to the camera and shows its icon. For any other string
     * the flash setting is left as it was, the auto icon is shown, and the parameters are still
     * written back. Does nothing until Preview holds a camera.
     */
    private void setFlashMode(String pMode) {
        if ( preview == null ) return;

        if ( preview.camera == null ) return;

        Camera.Parameters parameters = preview.camera.getParameters();

        if ( pMode.equals(Camera.Parameters.FLASH_MODE_AUTO) ) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            flashButton.setImageResource(R.drawable.flash_auto);
        } else if ( pMode.equals(Camera.Parameters.FLASH_MODE_OFF) ) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            flashButton.setImageResource(R.drawable.flash_off);
        } else if ( pMode.equals(Camera.Parameters.FLASH_MODE_ON) ) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            flashButton.setImageResource(R.drawable.flash_on);
        } else if ( pMode.equals(Camera.Parameters.FLASH_MODE_RED_EYE) ) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_RED_EYE);
            flashButton.setImageResource(R.drawable.flash_redeye);
        } else if ( pMode.equals(Camera.Parameters.FLASH_MODE_TORCH) ) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            flashButton.setImageResource(R.drawable.flash_torch);
        } else {
            /* Unrecognized mode: only show the auto icon */
            flashButton.setImageResource(R.drawable.flash_auto);
        }
        preview.camera.setParameters(parameters);
    }

    /**
     * With one camera it shows a dialog and keeps that camera. Otherwise it stops and releases the
     * open camera, detaching it from Preview first, and opens the next index with wrap-around:
     * with two cameras index 0 opens 1 and index 1 opens 0. frontFacing is then read from the new
     * camera so savePicture mirrors front photos. Any failure shows a toast and returns false.
     */
    private boolean switchCamera() {
        try {
            if ( numberOfCameras == 1 ) {
                AlertDialog.Builder alertBuild = new AlertDialog.Builder(this);
                alertBuild.setMessage("You got only 1 camera!").setNeutralButton("Close",null);
                AlertDialog alert = alertBuild.create();
                alert.show();
                return true;
            }
            if ( camera != null ) {
                camera.stopPreview();
                preview.setCamera(null);
                camera.release();
                camera = null;
            }
            camera = Camera.open((currentCameraIndex + 1) % numberOfCameras);
            // The index moves only after Camera.open succeeds, so a failed open leaves it
            // unchanged.
            currentCameraIndex = (currentCameraIndex + 1) % numberOfCameras;
            preview.attachCamera(camera);
            camera.startPreview();
            final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(currentCameraIndex, cameraInfo);
            frontFacing = ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT );
            return true;
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    /**
     * Shows the rate dialog through RateDialog.showIfDue unless the flag_dont_show preference is
     * set. On the first call it puts the current time into the editor as first_launch_time and
     * passes that time and the editor on to showIfDue; setPrefKeys gives the dialog the same
     * preference file name and key names.
     */
    private void showRatePrompt() {
        SharedPreferences prefs = getSharedPreferences(
               getApplicationContext().getPackageName(), 0);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getBoolean("flag_dont_show", false))
            return;

        long install_time = prefs.getLong("first_launch_time", 0);
        if (install_time == 0) {
            install_time = System.currentTimeMillis();
            editor.putLong("first_launch_time", install_time);
        }
        RateDialog rateDialog = new RateDialog(this);
        rateDialog.setTexts( "Rate Us!",
                "Thanks for using our app. Please rate this app to keep us making new free app!",
                "RATE NOW",
                "Later",
                "No");
        rateDialog.setStoreUrl("https://play.google.com/store/apps/details?id="
                + getApplicationContext().getPackageName());
        rateDialog.setPrefKeys(getApplicationContext().getPackageName(),
                "flag_dont_show",
                "launch_count",
                "first_launch_time");
        rateDialog.showIfDue(this, editor,
                getPackageName(),
                install_time);
    }



    /**
     * Same pattern as setFlashMode: known white-balance modes are applied with a matching icon,
     * twilight uses the wb_custom icon, and other strings only set the auto icon before the
     * parameters are written back.
     */
    private void setWhiteBalance(String pMode) {
        if ( preview == null ) return;

        if ( preview.camera == null ) return;

        Camera.Parameters parameters = preview.camera.getParameters();

        if ( pMode.equals(Camera.Parameters.WHITE_BALANCE_AUTO) ) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            whiteBalanceButton.setImageResource(R.drawable.wb_auto);
        } else if ( pMode.equals(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT) ) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
            whiteBalanceButton.setImageResource(R.drawable.wb_cloud);
        } else if ( pMode.equals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT) ) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
            whiteBalanceButton.setImageResource(R.drawable.wb_sun);
        } else if ( pMode.equals(Camera.Parameters.WHITE_BALANCE_FLUORESCENT) ) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
            whiteBalanceButton.setImageResource(R.drawable.wb_fluorescent);
        } else if ( pMode.equals(Camera.Parameters.WHITE_BALANCE_INCANDESCENT) ) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
            whiteBalanceButton.setImageResource(R.drawable.wb_tungsten);
        } else if ( pMode.equals(Camera.Parameters.WHITE_BALANCE_SHADE) ) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_SHADE);
            whiteBalanceButton.setImageResource(R.drawable.wb_shade);
        } else if ( pMode.equals(Camera.Parameters.WHITE_BALANCE_TWILIGHT ) ) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_TWILIGHT);
            whiteBalanceButton.setImageResource(R.drawable.wb_custom);
        } else if ( pMode.equals(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT) ) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT);
            whiteBalanceButton.setImageResource(R.drawable.wb_warm_fluorescent);
        } else {
            whiteBalanceButton.setImageResource(R.drawable.wb_auto);
        }
        preview.camera.setParameters(parameters);
    }



    private void refreshParameters() {
        if ( preview == null ) return;

        if ( preview.camera == null ) return;

        preview.camera.getParameters();
    }


    /**
     * Called when Preview reports state 0. Reads the supported modes from the camera's current
     * parameters, attaches every button listener and matches the flash and white-balance icons to
     * the camera's current settings. Returns early while Preview holds no camera, and then no
     * listener is attached.
     */
    public void setupControls() {
        if ( preview == null ) return;

        if ( preview.camera == null ) return;

        Camera.Parameters parameters = preview.camera.getParameters();

        antibandingModes = parameters.getSupportedAntibanding();
        flashModes = parameters.getSupportedFlashModes();
        focusModes = parameters.getSupportedFocusModes();
        sceneModes = parameters.getSupportedSceneModes();
        whiteBalanceModes = parameters.getSupportedWhiteBalance();

        pictureSizes = parameters.getSupportedPictureSizes();
        previewSizes = parameters.getSupportedPreviewSizes();

        refreshParameters();

        String params = parameters.flatten();
        // The null checks fill these three lists only once; a repeat call keeps the first values
        // instead of appending duplicates.
        if (meteringModes == null) {
            meteringModes = new ArrayList<String>();
            parseParamList(params, "meter-mode-values", meteringModes);
        }
        if (isoModes == null) {
            isoModes = new ArrayList<String>();
            parseParamList(params, "iso-values", isoModes);
        }
        if (effectModes == null) {
            effectModes = new ArrayList<String>();
            parseParamList(params, "effect-values", effectModes);
        }

        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });

        suitLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button steps forward: with 21 names, index 20 wraps to 0. Each click also
                // counts toward the rate prompt.
                suitIndex = ( suitIndex + 1 ) % suitFileNames.length;
                extractArchiveEntry(suitFileNames[suitIndex]);
                clickCount++;
                if ( clickCount > maxClicks ) {
                    clickCount = 0;
                    showRatePrompt();
                }
            }
        });

        suitRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button steps backward, wrapping index 0 to the last index, 20.
                suitIndex--;
                 if ( suitIndex < 0 ) suitIndex = suitFileNames.length - 1;
                extractArchiveEntry(suitFileNames[suitIndex]);
                clickCount++;
                if ( clickCount > maxClicks ) {
                    clickCount = 0;
                    showRatePrompt();
                }
            }
        });

        shortLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( shortImageIds.length == 0 ) return;
                shortIndex--;
                 if ( shortIndex < 0 ) shortIndex = shortImageIds.length - 1;
                shortImage.setImageResource(shortImageIds[shortIndex]);
            }
        });

        shortRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( shortImageIds.length == 0 ) return;
                shortIndex = ( shortIndex + 1 ) % shortImageIds.length;
                shortImage.setImageResource(shortImageIds[shortIndex]);
            }
        });

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flashModes == null) return;

                if (flashModes.size() == 0) return;

                // Steps to the next supported mode with wrap-around; flashModeIndex starts at 0,
                // so with [off, auto, on] the first click selects auto, whatever mode the camera
                // started in.
                flashModeIndex++;
                if ( flashModeIndex >= flashModes.size() ) {
                    flashModeIndex = 0;
                }
                setFlashMode(flashModes.get(flashModeIndex));
            }
        });

        whiteBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (whiteBalanceModes == null) return;

                if (whiteBalanceModes.size() == 0) return;

                // Cycles white balance the same way the flash button cycles flash modes.
                whiteBalanceIndex++;
                if ( whiteBalanceIndex >= whiteBalanceModes.size() ) {
                    whiteBalanceIndex = 0;
                }
                setWhiteBalance(whiteBalanceModes.get(whiteBalanceIndex));
            }
        });

        // Hides the button when the device lists no flash modes; otherwise shows the icon for the
        // current mode.
        if (flashModes == null || flashModes.size() <= 0) {
            flashButton.setVisibility(View.GONE);
        } else {
            setFlashMode(parameters.getFlashMode());
        }
        if ( ( whiteBalanceModes == null ) || ( whiteBalanceModes.size() <= 0 ) ) {
            whiteBalanceButton.setVisibility(View.GONE);
        } else {
            setWhiteBalance(parameters.getWhiteBalance());
        }
    }




    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The listener links Preview back to this activity: it receives the chosen preview size
        // used by savePicture and the state events that trigger setupControls.
        preview = new Preview(this, new Preview.PreviewListener() {
            @Override
            public void onPreviewSizeChosen(Camera.Size previewSize, final int width,
                    final int height) {
                CameraPreview.this.previewSize = previewSize;
            }

            @Override
            public void onSurfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            }

            @Override
            public void onFrameAvailable(int state, String fullPath) {
                // State 0 runs setupControls against the attached camera. State 1 stores the path
                // and shows dialog rateDialogId.
                switch (state) {
                    case 0:
                        setupControls();
                        break;
                    case 1:
                        selectedPath = fullPath;
                        showDialog(rateDialogId);
                        break;
                    default:
                        break;
                }
            }
        });
        // Create our Preview view and set it as the content of our
        // activity.
        setContentView(preview);

        LayoutInflater controlInflater = LayoutInflater.from(this);
        View suitView = controlInflater
                .inflate(R.layout.suit_layer, null);

        // Each addContentView layer is drawn over the one before: preview, suit layer, short
        // layer, then the controls on top.
        this.addContentView(suitView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LayoutInflater shortCodeInflater = LayoutInflater.from(this);
        View shortView = shortCodeInflater
                .inflate(R.layout.short_layer, null);

        this.addContentView(shortView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        inflater = LayoutInflater.from(getBaseContext());
        View v = inflater.inflate(R.layout.cam_control, null);
        addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // findViewById searches every added layer, so ids from all three inflated layouts resolve
        // here.
        whiteBalanceButton = (ImageButton) findViewById(R.id.wbButt);

        flashButton = (ImageButton) findViewById(R.id.flashButt);

        switchCameraButton = (ImageButton) findViewById(
            R.id.swtCamButt);

        shutterButton = (ImageButton) findViewById(R.id.shutterButt);

        suitImage = (ImageView) findViewById(R.id.suit_img);
        suitLeftButton = (ImageButton) findViewById(R.id.suitLeftButt);
        suitRightButton = (ImageButton) findViewById(R.id.suitRightButt);
        shortImage = (ImageView) findViewById(R.id.short_img);
        shortLeftButton = (ImageButton) findViewById(R.id.shortLeftButt);
        shortRightButton = (ImageButton) findViewById(R.id.shortRightButt);


        numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // Keeps the last back-facing index found; onResume copies it into currentCameraIndex.
        for( int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = i;
            }
        }

        adsEnabled = Prefs.isAdsEnabled(this);
        promoEnabled = Prefs.isPromoEnabled(this);

        // Loads the first suit, s1.png, so suitBitmap is ready before any photo is saved.
        extractArchiveEntry(suitFileNames[suitIndex]);

        // The ad view sits in one of the inflated layers, so this must follow the addContentView
        // calls.
        adManager = new AdManager(this, findViewById(R.id.adcontent));
        adManager.init();

    }

    @Override
    protected void onDestroy() {
        // Frees the suit bitmap and shuts down the ad manager.
        super.onDestroy();
        if ( ( suitBitmap != null ) && !suitBitmap.isRecycled() )
            suitBitmap.recycle();
        suitBitmap = null;

        if ( adManager != null ) {
            adManager.destroy();
        }
    }


    @Override
        protected void onPause() {
            super.onPause();
            // Releases the camera while the activity is paused; Preview is detached first so it
            // stops using the released instance.
            if (camera != null) {
                preview.setCamera(null);
                camera.release();
                camera = null;
            }

            if ( adManager != null ) {
                adManager.pause();
            }
        }

    @Override
        protected void onResume() {
            super.onResume();

            // Camera.open() with no argument opens the default back-facing camera, so photos are
            // no longer mirrored.
            camera = Camera.open();
            // Sets the index and the front flag to match the back camera just opened, so
            // switchCamera and savePicture start from it.
            currentCameraIndex = backCameraId;
            frontFacing = false;
            preview.setCamera(camera);

            // Ads resume together with the camera.
            if ( adManager != null ) {
                adManager.resume();
            }

        }



}
