package com.garlerix.WW2soldiersuit;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.garlerix.tattoocamNews.NewsDialog;
import com.garlerix.tattoocamNews.NewsLoader;
import com.garlerix.tattoocamNews.NewsParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The start screen: camera, edit a photo, settings and about. It also puts the suit archive where
 * CameraPreview and EditPhoto read it, schedules the reminder and shows the news.
 */
public class MainActivity extends Activity {

	/**
	 * Start of the suit archive's password; the shipped archive has none, so it is never used.
	 */
	public static String passwordPrefix = "";

	private final int pickPhotoRequest = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The archive is put in place before the news or any button, so CameraPreview and
		// EditPhoto started from here find it.
		copySuitArchive();
		scheduleReminder();
		new NewsLoader(this, new NewsLoader.NewsCallback() {
			public void onNewsLoaded(NewsParser.NewsItem result) {
				new NewsDialog(MainActivity.this, result, new NewsDialog.LinkListener() {
					public void onLinkClicked(String link) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
					}
				}).show();
			}
		}, null).load();

		findViewById(R.id.cameraButt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, CameraPreview.class));
			}
		});
		findViewById(R.id.editButt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				// The request code lets onActivityResult drop results that belong to other
				// requests.
				startActivityForResult(pick, pickPhotoRequest);
			}
		});
		findViewById(R.id.settingsButt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, Prefs.class));
			}
		});
		findViewById(R.id.aboutButt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AboutDialog(MainActivity.this).show();
			}
		});
	}

	/**
	 * EditPhoto reads the picture with getPath(), so a content:// answer is turned into its file.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != pickPhotoRequest || resultCode != RESULT_OK)
			return;
		Uri photo = data.getData();
		if ("content".equals(photo.getScheme())) {
			// Only the DATA column is asked for, so column 0 is the file path; with no row the
			// content URI goes on unchanged.
			Cursor cursor = getContentResolver().query(photo,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst())
					photo = Uri.fromFile(new File(cursor.getString(0)));
				cursor.close();
			}
		}
		startActivity(new Intent(this, EditPhoto.class).setData(photo));
	}

	private void copySuitArchive() {
		File archive = new File(getExternalCacheDir(), "cache.db");
		// A file already there is kept, so a changed asset only lands once the external cache is
		// cleared.
		if (archive.exists())
			return;
		try {
			InputStream in = getAssets().open("cache.db");
			FileOutputStream out = new FileOutputStream(archive);
			byte[] buffer = new byte[8192];
			int count;
			// The loop stops when read returns -1 at the end of the asset.
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			out.close();
			in.close();
		} catch (IOException e) {
			// A failed copy is only logged and startup carries on.
			e.printStackTrace();
		}
	}

	/**
	 * One alarm a day later; the same PendingIntent makes each launch replace the last one.
	 */
	private void scheduleReminder() {
		AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
		PendingIntent reminder = PendingIntent.getService(this, 0,
				new Intent(this, ShowNotification.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP counts wall-clock time and wakes the device; a launch at 09:00 sets the alarm
		// for 09:00 the next day.
		alarms.set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, reminder);
	}
}
