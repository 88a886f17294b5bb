package com.garlerix.WW2soldiersuit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been asked for often enough and long enough after
 * the first launch. Rate and No both stop it for good; Later only closes it.
 */
public class RateDialog extends AlertDialog {

	private static final int LAUNCHES_UNTIL_PROMPT = 3;
	private static final int DAYS_UNTIL_PROMPT = 2;

	private String storeUrl = null;
	private String prefsName = null;
	private String keyDontShow = null;
	private String keyLaunchCount = null;

	public RateDialog(Context context) {
		super(context);
	}

	public void setTexts(String title, String message, String rate, String later, String no) {
		setTitle(title);
		setMessage(message);
		setButton(BUTTON_POSITIVE, rate, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// storeUrl must be set before the dialog is shown, since Rate parses it when
				// pressed.
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
				storeDontShow();
			}
		});
		// Later stores nothing, so the next due call shows the dialog again.
		setButton(BUTTON_NEUTRAL, later, (DialogInterface.OnClickListener) null);
		setButton(BUTTON_NEGATIVE, no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				storeDontShow();
			}
		});
	}

	public void setStoreUrl(String url) {
		storeUrl = url;
	}

	public void setPrefKeys(String prefsName, String keyDontShow, String keyLaunchCount,
			String keyFirstLaunchTime) {
		this.prefsName = prefsName;
		this.keyDontShow = keyDontShow;
		this.keyLaunchCount = keyLaunchCount;
	}

	/**
	 * Counts this call as one more launch and shows the dialog once both thresholds are reached.
	 * The editor is committed either way, with the caller's own changes in it.
	 */
	public void showIfDue(Context context, SharedPreferences.Editor editor, String packageName,
			long firstLaunchTime) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
		// The count is read from prefsName but written through the caller's editor; if that editor
		// is for another file, the count never grows.
		long launchCount = prefs.getLong(keyLaunchCount, 0) + 1;
		editor.putLong(keyLaunchCount, launchCount);
		editor.commit();
		// Two days is 2*24*60*60*1000 = 172,800,000 ms; with a threshold of 3, the third call is
		// the earliest that can show it.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis()
				>= firstLaunchTime + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			show();
		}
	}

	private void storeDontShow() {
		SharedPreferences.Editor editor = getContext().getSharedPreferences(prefsName, 0).edit();
		editor.putBoolean(keyDontShow, true);
		editor.commit();
	}
}
