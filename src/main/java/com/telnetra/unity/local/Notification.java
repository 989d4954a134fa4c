/*
 * Arms RTC_WAKEUP alarms whose PendingIntent broadcasts to AlarmReceiver with the code, message
 * and repeat flag as extras. It also edits the JSON array of entries kept as one string under
 * LOCAL_NOTIF_KEY, in the SharedPreferences file named after the package. Both arming methods
 * build their PendingIntent through AlarmIntent. Removal rewrites the whole array.
 */
package com.telnetra.unity.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arms the alarms that AlarmReceiver receives, and keeps the stored entries that
 * AlarmService.ResetAlarm re-arms. The game calls these as well.
 */
public class Notification {

	public static String NOTIFICATION_ID = "NOTIFICATION_ID";
	public static String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
	/**
	 * AlarmNotificationTest expects this id and message when AlarmReceiver gets an intent with no
	 * extras.
	 */
	public static int DEFAULT_NOTIFICATION_ID = 0;
	public static String DEFAULT_NOTIFICATION_MESSAGE = "Come back and play!";
	/**
	 * Also used as the log tag when stored JSON fails to parse.
	 */
	public static String LOCAL_NOTIF_KEY = "LOCAL_NOTIF";
	/**
	 * Field names of one stored entry, for example
	 * {"code":8,"hour":9,"minute":0,"repeat":true,"interval":60}; JSON_KEY_REPEAT also names the
	 * boolean extra on the alarm intent.
	 */
	public static String JSON_KEY_CODE = "code";
	public static String JSON_KEY_HOUR = "hour";
	public static String JSON_KEY_MINUTE = "minute";
	public static String JSON_KEY_REPEAT = "repeat";
	public static String JSON_KEY_MESSAGE = "message";
	public static String JSON_KEY_INTERVAL = "interval";

	public static void InternalSetDelayedAlarm(Context context, int code, String message, long timeInMillis) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// timeInMillis is wall-clock epoch time; since API 19, set() may deliver later than asked.
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, AlarmIntent(context, code, message, false));
	}

	public static void InternalSetRepeatingAlarm(Context context, int code, String message, long timeInMillis, int intervalInSeconds) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The 1000L makes the product a long: with int math, any interval above 2147483 s would
		// overflow, while 3600 gives 3600000 ms either way.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeInMillis, intervalInSeconds * 1000L, AlarmIntent(context, code, message, true));
	}

	/**
	 * The code doubles as the request code, so arming the same code again replaces its alarm.
	 */
	private static PendingIntent AlarmIntent(Context context, int code, String message, boolean isRepeat) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra(NOTIFICATION_ID, code);
		intent.putExtra(NOTIFICATION_MESSAGE, message);
		// The tests show that a fired one-shot loses its stored entry while a repeating one keeps
		// it.
		intent.putExtra(JSON_KEY_REPEAT, isRepeat);
		// With FLAG_UPDATE_CURRENT, re-arming an existing code replaces the extras, so the newest
		// message and repeat flag win.
		return PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Drops every stored entry with this code; the other entries stay.
	 */
	public static void InternalRemovePrefs(Context context, int code) {
		SharedPreferences playerPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		try {
			// A missing key reads as "[]", so nothing is removed and "[]" is written back.
			JSONArray jsonArray = new JSONArray(playerPrefs.getString(LOCAL_NOTIF_KEY, "[]"));
			JSONArray kept = new JSONArray();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				// optInt gives 0 for an entry without a code, so removing code 0 drops such
				// entries; removing 7 from [{code 7},{code 8}] leaves [{code 8}] in the same
				// order.
				if (jsonObject.optInt(JSON_KEY_CODE, 0) != code) {
					kept.put(jsonObject);
				}
			}
			// commit() writes synchronously, so a read right after sees the new array.
			playerPrefs.edit().putString(LOCAL_NOTIF_KEY, kept.toString()).commit();
		} catch (JSONException e) {
			// On malformed JSON the stored string is left as it was.
			Log.e(LOCAL_NOTIF_KEY, e.toString());
		}
	}
}
