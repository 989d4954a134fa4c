/*
 * Posts local notifications and re-arms scheduled ones, choosing between the two by an integer
 * code in the start intent. The broadcast code posts one notification built from the intent's id,
 * message and repeat flag. The boot code reads the JSON array kept in the app's private shared
 * preferences and schedules each entry again. Both onStart and onStartCommand funnel into
 * handleStart. Posting a non-repeating notification removes its stored entry by id, while
 * repeating entries stay stored for later re-arming.
 */
package com.telnetra.unity.local;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telnetra.unity.gcm.R;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmService extends Service {


	private PendingIntent pendingIntent;
	private NotificationManager notificationManager;
	/**
	 * Extra key whose integer value handleStart dispatches on; AlarmReceiver sets it to
	 * CODE_VALUE_BROADCAST.
	 */
	public static String INTENT_CODE_KEY = "CODE";
	public static int CODE_VALUE_BROADCAST = 1;
	public static int CODE_VALUE_BOOT_COMPLETED = 2;

	private void handleStart(Intent intent) {
		// The intent may be null when the system restarts a sticky service, so nothing is done
		// then.
		if (intent != null) {
			Bundle extra = intent.getExtras();
			if (extra != null) {
				// A missing code reads as 0, which matches neither constant, so such a start does
				// nothing.
				int code = extra.getInt(INTENT_CODE_KEY, 0);
				if (code == CODE_VALUE_BROADCAST) {
					HandleIntent(intent);
				} else if (code == CODE_VALUE_BOOT_COMPLETED) {
					ResetAlarm();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Legacy start callback; it takes the same path as onStartCommand.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		handleStart(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent);
		// START_STICKY asks the system to recreate the service after it is killed, which is why
		// handleStart tolerates a null intent.
		return START_STICKY;
	}


	/**
	 * Re-arms every stored notification, for example after boot. The stored JSON array defaults to
	 * "[]", so nothing is scheduled when no entry exists. Each entry is scheduled at today's hour
	 * and minute, defaulting to 06:00; a one-shot whose time has passed, at tomorrow's. A one-shot
	 * entry stays stored until its notification is posted, so a later boot re-arms it again.
	 */
	void ResetAlarm() {
		SharedPreferences playerPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		String notifJsonString = playerPrefs.getString(Notification.LOCAL_NOTIF_KEY, "[]");
		try {
			JSONArray jsonArray = new JSONArray(notifJsonString);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				int code = jsonObject.optInt(Notification.JSON_KEY_CODE, 0);
				int timeHour = jsonObject.optInt(Notification.JSON_KEY_HOUR, 6);
				int timeMinute = jsonObject.optInt(Notification.JSON_KEY_MINUTE, 0);
				boolean isRepeat = jsonObject.optBoolean(Notification.JSON_KEY_REPEAT, false);
				String message = jsonObject.optString(Notification.JSON_KEY_MESSAGE, Notification.DEFAULT_NOTIFICATION_MESSAGE);
				int intervalInSeconds = jsonObject.optInt(Notification.JSON_KEY_INTERVAL, 0);
				// Both calendars start at the current instant, so the alarm keeps today's date and
				// the current milliseconds; only hour, minute and second are replaced.
				Calendar alarmStartTime = Calendar.getInstance();
				Calendar now = Calendar.getInstance();
				alarmStartTime.set(Calendar.HOUR_OF_DAY, timeHour);
				alarmStartTime.set(Calendar.MINUTE, timeMinute);
				alarmStartTime.set(Calendar.SECOND, 0);
				// A non-positive interval would never move the start time forward
				if (isRepeat && intervalInSeconds > 0) {
					// For example, with a stored time of 06:00, an interval of 3600 and now at
					// 08:30, the start steps to 07:00, then 08:00, then 09:00, and the alarm is
					// armed for 09:00.
					while (now.after(alarmStartTime)) {
						alarmStartTime.add(Calendar.SECOND, intervalInSeconds);
					}
				} else if (!isRepeat && now.after(alarmStartTime)) {
					// A one-shot whose time has passed today is armed for that time tomorrow
					alarmStartTime.add(Calendar.DAY_OF_MONTH, 1);
				}
				if (isRepeat) {
					Notification.InternalSetRepeatingAlarm(this, code, message, alarmStartTime.getTimeInMillis(), intervalInSeconds);
				} else {
					Notification.InternalSetDelayedAlarm(this, code, message, alarmStartTime.getTimeInMillis());
				}
			}
		} catch (JSONException e) {
			// A parse failure stops the loop, but entries handled before the failure stay armed.
			Log.e(Notification.LOCAL_NOTIF_KEY, e.toString());
		}
	}

	/**
	 * Reads the three extras that AlarmReceiver copied, with the same defaults, and posts under
	 * requestCode, so a later post with the same id replaces this notification.
	 */
	void HandleIntent(Intent intent) {
		int requestCode = intent.getExtras().getInt(Notification.NOTIFICATION_ID, Notification.DEFAULT_NOTIFICATION_ID);
		String contentText = intent.getExtras().getString(Notification.NOTIFICATION_MESSAGE, Notification.DEFAULT_NOTIFICATION_MESSAGE);
		boolean isRepeat = intent.getExtras().getBoolean(Notification.JSON_KEY_REPEAT, false);

		Intent activityIntent = new Intent(this, UnityPlayerActivity.class);
		// Using the notification id as the request code keeps each notification's tap intent
		// distinct; FLAG_ONE_SHOT lets that intent fire only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, activityIntent, PendingIntent.FLAG_ONE_SHOT);

		ApplicationInfo appInfo = getApplicationInfo();
		PackageManager pkgMgr = getPackageManager();
		// The notification title and ticker are the app's label.
		String contentTitle = (String) pkgMgr.getApplicationLabel(appInfo);
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// BigTextStyle shows the full message when the notification is expanded, and auto-cancel
		// dismisses the notification when tapped.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setContentTitle(contentTitle).setTicker(contentTitle)
				.setWhen(0).setContentText(contentText).setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
				.setAutoCancel(true).setLargeIcon(BitmapFactory.decodeResource(getResources(), appInfo.icon))
				.setSound(defaultSoundUri).setContentIntent(pendingIntent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notificationBuilder.setSmallIcon(R.drawable.gunicons);
		} else {
			notificationBuilder.setSmallIcon(appInfo.icon);
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(requestCode, notificationBuilder.build());
		// Repeating entries are kept so that ResetAlarm can re-arm them; one-shot entries are
		// dropped once shown.
		if (!isRepeat) {
			Notification.InternalRemovePrefs(this, requestCode);
		}

	}
}
