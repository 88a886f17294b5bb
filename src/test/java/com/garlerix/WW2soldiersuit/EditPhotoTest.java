/*
 * Tests EditPhoto started with a picture URI as its intent data, the way MainActivity starts it,
 * using picture files from TestPictures. Before each test, the setup builds MainActivity so its
 * onCreate has run before any editor starts. The tests cover dragging the picture, stepping
 * through suits, saving the composite and handing it to PicPreview, down-sampling a large photo, a
 * save that fails, and a file that does not exist. Colours are compared with
 * CameraPreviewTest.near.
 */
package com.garlerix.WW2soldiersuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotoTest {

    /**
     * PHOTO is the colour the test pictures are made with. SUIT_2 and SUIT_20 are the colours
     * expected at the suit sample point for those suits.
     */
    private static final int PHOTO = 0xff2050e0, SUIT_2 = 0xff8b4513, SUIT_20 = 0xff228b22;

    @Before
    public void copyTheArchive() {
        System.setProperty("news.url", "http://127.0.0.1:1/news.xml");
        // Only MainActivity's onCreate side effects are wanted; the activity itself is not used.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static EditPhoto edit(Uri picture) {
        // setup runs the full lifecycle, so by return EditPhoto has loaded the picture or already
        // failed.
        return Robolectric.buildActivity(EditPhoto.class, new Intent().setData(picture)).setup().get();
    }

    /**
     * A touch at (x, y). A move also carries a resting second pointer: for a missing pointer the
     * device throws the IllegalArgumentException that EditPhoto catches, Robolectric another one.
     */
    private static void touch(ImageView view, int action, float x, float y) {
        // Pointer 0 sits at (x, y) and pointer 1 rests at (300, 300); down and up carry only
        // pointer 0.
        int pointers = action == MotionEvent.ACTION_MOVE ? 2 : 1;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x : 300;
            coords[i].y = i == 0 ? y : 300;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the remaining arguments are meta state, button
        // state, x and y precision, device, edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static int suitColour(EditPhoto editPhoto) {
        ImageView suit = (ImageView) editPhoto.findViewById(R.id.suit_img);
        return ((BitmapDrawable) suit.getDrawable()).getBitmap().getPixel(60, 150);
    }

    @Test
    public void dragSuitAndSaveWriteTheCompositeAndOpenPicPreview() throws Exception {
        EditPhoto editPhoto = edit(Uri.fromFile(TestPictures.file("photo.jpg", 100, 80, PHOTO)));
        ImageView picture = (ImageView) editPhoto.findViewById(R.id.editPhotoPic);
        // A 100-pixel-wide picture is shown at full width, with no sampling.
        assertEquals(100, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        // Dragging from (10, 10) to (40, 60) moves the image matrix by 40 - 10 = 30 and 60 - 10 =
        // 50.
        touch(picture, MotionEvent.ACTION_DOWN, 10, 10);
        touch(picture, MotionEvent.ACTION_MOVE, 40, 60);
        touch(picture, MotionEvent.ACTION_UP, 40, 60);
        float[] values = new float[9];
        picture.getImageMatrix().getValues(values);
        assertEquals(30f, values[Matrix.MTRANS_X], 0.01);
        assertEquals(50f, values[Matrix.MTRANS_Y], 0.01);

        // Two rights from suit 1 go 1 → 21 → 20; the three lefts then go 20 → 21 → 1 → 2, so
        // wrapping works both ways.
        editPhoto.findViewById(R.id.suitRightButt).performClick();
        editPhoto.findViewById(R.id.suitRightButt).performClick();
        assertTrue(CameraPreviewTest.near(SUIT_20, suitColour(editPhoto)));
        editPhoto.findViewById(R.id.suitLeftButt).performClick();
        editPhoto.findViewById(R.id.suitLeftButt).performClick();
        editPhoto.findViewById(R.id.suitLeftButt).performClick();
        assertTrue(CameraPreviewTest.near(SUIT_2, suitColour(editPhoto)));

        // Saving writes to the default DCIM/Camera folder, at the display width. After the drag,
        // the photo covers (40, 60), suit 2 sits at bottom centre, and a fixed colour is expected
        // near the top-right corner.
        editPhoto.findViewById(R.id.shutterButt).performClick();
        Intent preview = shadowOf(editPhoto).getNextStartedActivity();
        assertEquals(PicPreview.class.getName(), preview.getComponent().getClassName());
        File saved = new File(preview.getStringExtra("img_path"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), saved.getParentFile());
        Bitmap composite = BitmapFactory.decodeFile(saved.getPath());
        int width = composite.getWidth(), height = composite.getHeight();
        assertEquals(editPhoto.getResources().getDisplayMetrics().widthPixels, width);
        assertTrue(CameraPreviewTest.near(PHOTO, composite.getPixel(40, 60)));
        assertTrue(CameraPreviewTest.near(SUIT_2, composite.getPixel(width / 2, height - 10)));
        assertTrue(CameraPreviewTest.near(0xffebc2bb, composite.getPixel(width - 5, 5)));
        assertTrue(editPhoto.isFinishing());
    }

    @Test
    public void aLargePhotoIsSampledDownOnlyToTheBudget() throws Exception {
        // A 2560x1440 photo is shown 1280 wide, which is a sample factor of 2.
        EditPhoto editPhoto = edit(Uri.fromFile(TestPictures.file("large.jpg", 2560, 1440, PHOTO)));
        ImageView picture = (ImageView) editPhoto.findViewById(R.id.editPhotoPic);
        assertEquals(1280, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aFailedSaveKeepsTheEditorOpenWithItsSuit() throws Exception {
        // A plain file named blocked takes the save folder's path, so the save cannot create its
        // folder there.
        new File(Environment.getExternalStorageDirectory(), "blocked").createNewFile();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("menuSaveTarget", true).putString("menuSaveFilePath", "blocked").commit();
        EditPhoto editPhoto = edit(Uri.fromFile(TestPictures.file("photo.jpg", 100, 80, PHOTO)));
        // One right selects suit 21. After the failed save, the editor is still open and still
        // shows that suit.
        editPhoto.findViewById(R.id.suitRightButt).performClick();
        editPhoto.findViewById(R.id.shutterButt).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error saving file"));
        assertFalse(editPhoto.isFinishing());
        assertTrue(CameraPreviewTest.near(CameraPreviewTest.SUIT_21, suitColour(editPhoto)));
    }

    @Test
    public void aMissingFileGivesTheToastAndCloses() {
        // A path that does not exist ends in the failure toast, and the editor finishes.
        EditPhoto editPhoto = edit(Uri.fromFile(new File("/nowhere/gone.jpg")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to open file"));
        assertTrue(editPhoto.isFinishing());
    }
}
