package com.telnetra.unity.local;

import static com.telnetra.unity.local.AndroidHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The start: mvn -q test -Dtest=AlarmExample -Dnotifications='JSON array'. It does the hosts'
 * part, as the game stores the entries and Android boots, fires the alarms and starts the
 * service, and prints what the plug-in arms and posts. Surefire's patterns leave it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmExample {

	@Test
	public void run() throws Exception {
		// Without -Dnotifications, an hourly repeat from 06:00 and a one-shot at 20:30 are stored.
		String entries = System.getProperty("notifications",
				"[{\"code\":1,\"hour\":6,\"minute\":0,\"repeat\":true,\"interval\":3600,\"message\":\"Your energy is full\"},"
						+ "{\"code\":2,\"hour\":20,\"minute\":30,\"message\":\"Come back and fight\"}]");
		store(entries);
		System.out.println("Stored: " + entries);
		// The boot broadcast makes AlarmService arm one alarm per stored entry.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<ScheduledAlarm> armed = alarms();
		for (ScheduledAlarm alarm : armed) {
			System.out.println("Armed alarm " + code(alarm) + " at " + format.format(new Date(alarm.triggerAtTime))
					+ ", interval " + alarm.interval / 1000 + " s");
		}
		// Fired one-shots leave storage once posted, so "Left stored" lists only the repeating
		// entries.
		for (ScheduledAlarm alarm : armed) {
			fire(alarm);
			android.app.Notification notification = posted(code(alarm));
			System.out.println("Posted notification " + code(alarm)
					+ ": title \"" + notification.extras.getString(android.app.Notification.EXTRA_TITLE)
					+ "\", text \"" + notification.extras.getString(android.app.Notification.EXTRA_TEXT)
					+ "\", opens " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		System.out.println("Left stored: " + stored());
	}
}
