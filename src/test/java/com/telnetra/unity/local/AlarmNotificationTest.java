/*
 * Drives the alarm path under Robolectric: it arms an alarm through Notification, sends its
 * PendingIntent with AndroidHost.fire, then checks the posted notification and the stored JSON.
 * The cases cover a one-shot alarm, a repeating alarm, a receiver intent with no extras, and
 * service starts whose code is missing or unknown.
 */
package com.telnetra.unity.local;

import static com.telnetra.unity.local.AndroidHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** An alarm fires, AlarmReceiver hands it to AlarmService, which posts the notification. */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationTest {

	@Test
	public void firedAlarmPostsNotificationAndDropsItsOneShotEntry() throws Exception {
		// Only code 7 is armed below, so the final check proves that just the fired entry is
		// removed.
		store("[{\"code\":7,\"hour\":6,\"minute\":0},{\"code\":8,\"hour\":9,\"minute\":0,\"repeat\":true,\"interval\":60}]");
		Notification.InternalSetDelayedAlarm(app(), 7, "Your base is under attack", 123456L);

		assertEquals(1, alarms().size());
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// Robolectric never fires alarms by itself, so a past time like 123456 ms is fine; fire()
		// sends the PendingIntent directly.
		assertEquals(123456L, alarm.triggerAtTime);
		fire(alarm);

		android.app.Notification notification = posted(7);
		// The title is a fixed "Back end", not taken from the message.
		assertEquals("Back end", notification.extras.getString(android.app.Notification.EXTRA_TITLE));
		assertEquals("Your base is under attack", notification.extras.getString(android.app.Notification.EXTRA_TEXT));
		assertEquals(UnityPlayerActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// This exact string relies on org.json keeping each kept object's field order when it
		// re-serialises.
		assertEquals("[{\"code\":8,\"hour\":9,\"minute\":0,\"repeat\":true,\"interval\":60}]", stored());
	}

	@Test
	public void firedRepeatingAlarmKeepsItsEntry() throws Exception {
		String entries = "[{\"code\":8,\"hour\":9,\"minute\":0,\"repeat\":true,\"interval\":60}]";
		store(entries);
		Notification.InternalSetRepeatingAlarm(app(), 8, "Daily reward", 123456L, 60);

		// 60 seconds becomes 60000 ms.
		assertEquals(60000L, alarms().get(0).interval);
		fire(alarms().get(0));

		assertEquals("Daily reward", posted(8).extras.getString(android.app.Notification.EXTRA_TEXT));
		assertEquals(entries, stored());
	}

	@Test
	public void receiverWithoutExtrasPostsTheDefaultNotification() {
		// An explicit intent with no extras, unlike the ones AlarmIntent builds.
		broadcast(new Intent(app(), AlarmReceiver.class));

		assertEquals(Notification.DEFAULT_NOTIFICATION_MESSAGE,
				posted(Notification.DEFAULT_NOTIFICATION_ID).extras.getString(android.app.Notification.EXTRA_TEXT));
	}

	@Test
	public void serviceIgnoresMissingExtrasAndUnknownCodes() {
		store("[{\"code\":1,\"hour\":6,\"minute\":0}]");
		// The first start has no code extra, and the second has code 99; the last argument is the
		// start id.
		Robolectric.buildService(AlarmService.class, new Intent(app(), AlarmService.class)).create().startCommand(0, 1);
		Robolectric.buildService(AlarmService.class, new Intent(app(), AlarmService.class).putExtra(AlarmService.INTENT_CODE_KEY, 99)).create().startCommand(0, 2);

		// Neither start may post, arm or change the stored entries.
		assertTrue(posted().isEmpty());
		assertTrue(alarms().isEmpty());
		assertEquals("[{\"code\":1,\"hour\":6,\"minute\":0}]", stored());
	}
}
