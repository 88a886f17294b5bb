/*
 * Checks the picture preview screen under Robolectric. Before each test a solid JPEG is written to
 * the cache directory and the screen is opened on its absolute path. Tests then press buttons or
 * back and check the intents started, the dialogs shown, whether the file still exists and whether
 * the activity finishes. The click helper drains the main looper before it reads a started intent.
 * The flag_dont_show preference survives a reopen within one test, which the last test relies on.
 */
package com.garlerix.WW2soldiersuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PicPreviewTest {

    private File picture;
    private PicPreview preview;

    @Before
    public void openPreview() throws Exception {
        // The screen gets a plain path, not a content URI, so later checks compare against
        // Uri.fromFile of this same file.
        picture = TestPictures.file("IMG_20261212_080000.jpg", 60, 80, 0xff884422);
        Intent intent = new Intent().putExtra("img_path", picture.getAbsolutePath()).putExtra("NO_AD_SHOWN", true);
        // setup() runs create, start and resume, so the toast and image checks see what those
        // callbacks did.
        preview = Robolectric.buildActivity(PicPreview.class, intent).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each click sees only what it
     * started, or null if it started nothing.
     */
    private Intent click(int id) {
        preview.findViewById(id).performClick();
        // Runs any work the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(preview).getNextStartedActivity();
    }

    /**
     * The rate button is what tells the rate prompt apart from the delete confirmation, which is
     * also a dialog.
     */
    private Dialog rateNowDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.ratedialogbutt));
        return dialog;
    }

    @Test
    public void showsThePictureAndOpensCameraShareAndView() {
        assertNotNull(((ImageView) preview.findViewById(R.id.pic_preview)).getDrawable());
        assertEquals("Saved at " + picture.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        // Share wraps an ACTION_SEND in a chooser; the inner intent is taken from EXTRA_INTENT.
        Intent share = click(R.id.share_butt);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The gallery button also goes through a chooser, whose inner intent is a VIEW on the file
        // URI.
        Intent view = click(R.id.gallery_butt).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(picture), view.getData());

        assertEquals(CameraPreview.class.getName(), click(R.id.camera_butt).getComponent().getClassName());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void deleteAsksThenDeletesAndLaterLeaves() {
        // Trash starts no activity; it only shows a confirmation whose message contains the full
        // path.
        click(R.id.trash_butt);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains(picture.getAbsolutePath()));
        assertTrue(picture.exists());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion may be posted, so the looper is drained before the file is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picture.exists());

        Dialog rateNow = rateNowDialog();
        // After a delete the screen stays open until the rate prompt is answered, and "later" both
        // closes the prompt and finishes.
        assertFalse(preview.isFinishing());
        rateNow.findViewById(R.id.laterdialogbutt).performClick();
        assertFalse(rateNow.isShowing());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void backAsksToRateAndLeavesOnceRatedThenNeverAsksAgain() throws Exception {
        preview.onBackPressed();
        rateNowDialog().findViewById(R.id.ratedialogbutt).performClick();
        Intent market = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("https://market.android.com/details?id=com.garlerix.WW2soldiersuit", market.getDataString());
        // Rating stores flag_dont_show in the preferences file named after the package.
        assertTrue(preview.getSharedPreferences(preview.getPackageName(), 0).getBoolean("flag_dont_show", false));
        assertTrue(preview.isFinishing());

        // Reset so that a dialog left from the first run cannot mask the null check below.
        ShadowDialog.reset();
        openPreview();
        preview.onBackPressed();
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(preview.isFinishing());
    }
}
