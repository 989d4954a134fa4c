package com.telnetra.unity.local;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The hosts' part, for the tests and the example: the game stores the entries, and Android
 * (Robolectric here) delivers broadcasts, fires alarms and starts the service.
 */
final class AndroidHost {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void store(String json) {
		// The same preferences file and key Notification reads, so this stands in for the game
		// storing entries.
		app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE).edit().putString(Notification.LOCAL_NOTIF_KEY, json).commit();
	}

	static String stored() {
		// Gives null when nothing is stored, unlike Notification, which reads "[]".
		return app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE).getString(Notification.LOCAL_NOTIF_KEY, null);
	}

	static void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		deliver();
	}

	/** Fires an alarm as AlarmManager would: its PendingIntent sends the broadcast. */
	static void fire(ScheduledAlarm alarm) throws PendingIntent.CanceledException {
		// Sending does not remove the alarm from the shadow's scheduled list.
		alarm.operation.send();
		deliver();
	}

	/** Delivers the pending broadcasts, then runs each AlarmService intent that their receivers started. */
	private static void deliver() {
		// Broadcasts queue on the main looper; idling runs their receivers.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Receivers only record startService; this runs each started intent until none is left.
		while ((started = shadowOf(app()).getNextStartedService()) != null) {
			Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
		}
	}

	static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	static int code(ScheduledAlarm alarm) {
		// -1 means the alarm's intent carries no code.
		return shadowOf(alarm.operation).getSavedIntent().getIntExtra(Notification.NOTIFICATION_ID, -1);
	}

	static List<android.app.Notification> posted() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	static android.app.Notification posted(int id) {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}
}
