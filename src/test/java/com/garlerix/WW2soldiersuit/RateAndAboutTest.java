/*
 * Drives the suit-change button on the photo edit screen to check when the rate prompt appears.
 * The prompt is controlled by three preferences: launch_count, first_launch_time and
 * flag_dont_show. Tests seed these directly, count button presses and read them back. News.url
 * points at a closed local port before MainActivity starts, so any feed request it makes cannot
 * reach a real server. A last test opens the About dialog and follows its links.
 */
package com.garlerix.WW2soldiersuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateAndAboutTest {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private EditPhoto editPhoto;
    private SharedPreferences prefs;

    @Before
    public void openEditScreen() throws Exception {
        System.setProperty("news.url", "http://127.0.0.1:1/news.xml");
        Robolectric.buildActivity(MainActivity.class).setup();
        Uri picture = Uri.fromFile(TestPictures.file("edit.jpg", 40, 30, 0xff3366cc));
        editPhoto = Robolectric.buildActivity(EditPhoto.class, new Intent().setData(picture)).setup().get();
        // Same preferences file the app reads, named after the package.
        prefs = editPhoto.getSharedPreferences(editPhoto.getPackageName(), 0);
    }

    private void changeSuit(int times) {
        for (int i = 0; i < times; i++)
            editPhoto.findViewById(R.id.suitLeftButt).performClick();
    }

    /**
     * Seeds count 2 and a first launch three days back, then proves 30 changes show nothing and
     * the 31st shows a RateDialog. That change also raises the count to 3.
     */
    private AlertDialog ratePromptOnThe31stChange() {
        // Clears earlier dialogs, so the null check after 30 changes means no prompt was shown in
        // this run.
        ShadowDialog.reset();
        prefs.edit().putLong("launch_count", 2).putLong("first_launch_time", System.currentTimeMillis() - 3 * DAY).commit();
        changeSuit(30);
        assertNull(ShadowDialog.getLatestDialog());
        changeSuit(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RateDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /**
     * Drains the main looper so work posted by the button, such as starting the store, has run
     * before the checks.
     */
    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateNowOpensTheStoreAndNeverAsksAgain() {
        press(ratePromptOnThe31stChange(), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(editPhoto).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.garlerix.WW2soldiersuit", store.getDataString());
        assertTrue(prefs.getBoolean("flag_dont_show", false));

        ShadowDialog.reset();
        changeSuit(31);
        assertNull(ShadowDialog.getLatestDialog());
        // The count stays at the 3 reached on the prompting change, because with the flag stored
        // further changes are not counted.
        assertEquals("a stored dont-show skips the count", 3, prefs.getLong("launch_count", 0));
    }

    @Test
    public void noStopsThePromptAndLaterOnlyCloses() {
        AlertDialog prompt = ratePromptOnThe31stChange();
        // Neutral is "later": it closes the prompt and leaves the flag unset, so the helper can be
        // called again below.
        press(prompt, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(prompt.isShowing());
        assertFalse(prefs.getBoolean("flag_dont_show", false));

        press(ratePromptOnThe31stChange(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("flag_dont_show", false));
        // Negative stores the flag but opens nothing.
        assertNull(shadowOf(editPhoto).getNextStartedActivity());
    }

    @Test
    public void promptWaitsUntilItIsDueByCountAndDays() {
        // With empty preferences the 31st change records count 1 and a first launch time, and no
        // prompt is due.
        changeSuit(31);
        assertNull("first count", ShadowDialog.getLatestDialog());
        assertEquals(1, prefs.getLong("launch_count", 0));
        assertTrue(prefs.getLong("first_launch_time", 0) > 0);

        // Count 5 from one day ago rises to 6 with still no prompt. The helper's case, count 3
        // after three days, does prompt, so here the day rule is what blocks it.
        prefs.edit().putLong("launch_count", 5).putLong("first_launch_time", System.currentTimeMillis() - DAY).commit();
        changeSuit(31);
        assertNull("too few days", ShadowDialog.getLatestDialog());
        assertEquals(6, prefs.getLong("launch_count", 0));
    }

    @Test
    public void aboutLinksOpenTheBrowserAndTheCreditDialog() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AboutDialog about = new AboutDialog(activity);
        about.show();
        about.findViewById(R.id.fb_like).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://www.facebook.com/"));
        about.findViewById(R.id.abtVoteImg).performClick();
        assertEquals("https://market.android.com/details?id=com.garlerix.WW2soldiersuit",
                shadowOf(activity).getNextStartedActivity().getDataString());
        about.findViewById(R.id.abtVoteTxt).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // Buy and cart start nothing, so the queue of started intents is empty afterwards.
        about.findViewById(R.id.about_buy).performClick();
        about.findViewById(R.id.cart).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The open-source button replaces About with the credit dialog rather than stacking them.
        about.findViewById(R.id.abtOpnSrcButt).performClick();
        assertFalse(about.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof OpenSourceCreditDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
