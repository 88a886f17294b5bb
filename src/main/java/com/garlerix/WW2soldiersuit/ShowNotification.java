/*
 * Started service that, as soon as it is created, posts one notification showing a random line
 * from a string array chosen by the device's country, with a tap opening MainActivity, and then
 * stops itself. Binding is not supported, since onBind returns null.
 */
package com.garlerix.WW2soldiersuit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Random;

public class ShowNotification extends Service {
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		Intent myIntent = new Intent(this, MainActivity.class);
		NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		String[] words;
		// Locale country "TH" selects noti_TH; every other country, including none, selects
		// noti_EN.
		if (getResources().getConfiguration().locale.getCountry().equals("TH")) {
			words = getResources().getStringArray(R.array.noti_TH);	
		} else {
			words = getResources().getStringArray(R.array.noti_EN);
		}

		Random generator = new Random();
		// nextInt can be negative and Java's % keeps the sign, so the result lies between -length
		// and length; negatives fall back to 0, e.g. -7 % 5 = -2 becomes 0. The array must be
		// non-empty, or % throws ArithmeticException.
		int randomIndex = (generator.nextInt() % words.length);
		if (randomIndex < 0 || randomIndex >= words.length) randomIndex = 0;
		String randomWord = words[randomIndex];
		
		Notification notification =
		 new NotificationCompat.Builder(this)
			.setAutoCancel(true)
			.setContentIntent(PendingIntent.getActivity(this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT))
			.setContentTitle(randomWord)
			.setContentText(randomWord)
			 .setDefaults(Notification.DEFAULT_ALL)
			  .setSmallIcon(R.drawable.ic_launcher)
			.setTicker("ticker message")
			.setWhen(System.currentTimeMillis())
			.getNotification();

		// The fixed id 100 makes each new post replace the previous notification instead of
		// stacking.
		notiManager.notify(100, notification);
		Log.i("ShowNotification", "Notification created");
		// Posting the notification is the service's only task.
		stopSelf();
	}
	
}
