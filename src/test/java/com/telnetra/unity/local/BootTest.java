/*
 * Checks that a BOOT_COMPLETED broadcast makes the plug-in arm one alarm per stored entry, at its
 * hour and minute. Repeating entries land on the next interval step and one-shots land today or
 * tomorrow. Time checks allow under 1000 ms of offset, since the armed times are not rounded to
 * the second.
 */
package com.telnetra.unity.local;

import static com.telnetra.unity.local.AndroidHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** After boot, BootReceiver has AlarmService re-arm the stored notifications. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

	/**
	 * Today's date at hour:minute, with seconds and millis zeroed, in the default time zone;
	 * today(6, 30) is today at 06:30:00.000.
	 */
	private static long today(int hour, int minute) {
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		return time.getTimeInMillis();
	}

	/**
	 * Finds the alarm by the code in its intent; an AssertionError names the missing code instead
	 * of failing later on null.
	 */
	private static ScheduledAlarm alarm(int code) {
		for (ScheduledAlarm alarm : alarms()) {
			if (code(alarm) == code) {
				return alarm;
			}
		}
		throw new AssertionError("no alarm for code " + code);
	}

	@Test
	public void bootRearmsStoredEntriesAndKeepsThem() {
		// Code 1 repeats hourly counting from 00:00; code 2 is a one-shot at 06:00.
		String entries = "[{\"code\":1,\"hour\":0,\"minute\":0,\"repeat\":true,\"interval\":3600,\"message\":\"Energy is full\"},"
				+ "{\"code\":2,\"hour\":6,\"minute\":0,\"message\":\"Come back\"}]";
		store(entries);
		// Taken before the broadcast, so the armed times cannot precede it by more than the
		// tolerance.
		long before = System.currentTimeMillis();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertEquals(2, alarms().size());
		ScheduledAlarm repeating = alarm(1);
		assertEquals(3600000L, repeating.interval);
		// the first whole hour after 00:00 that is not in the past (the seconds' millis are kept)
		assertTrue(repeating.triggerAtTime >= before - 1000 && repeating.triggerAtTime < before + 3600000);
		// With a boot at 14:25:10, the hourly alarm lands at 15:00, which is 15 × 3600000 ms after
		// midnight, so the remainder stays under 1000.
		assertTrue((repeating.triggerAtTime - today(0, 0)) % 3600000 < 1000);
		// the one-shot at 06:00 today, or tomorrow once that has passed
		long offset = alarm(2).triggerAtTime - today(6, 0) - (before > today(6, 0) ? 86400000L : 0);
		assertTrue(offset >= 0 && offset < 1000);
		// the one-shot stays stored until it is posted, so another boot re-arms it
		assertEquals(entries, stored());
	}

	@Test
	public void bootWithNoStoredEntriesArmsNothing() {
		// The key is absent here, so the stored array reads as empty.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertTrue(alarms().isEmpty());
	}

	@Test
	public void repeatingEntryWithoutIntervalIsArmedAtItsTime() {
		store("[{\"code\":3,\"hour\":6,\"minute\":30,\"repeat\":true}]");
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

		List<ScheduledAlarm> alarms = alarms();
		assertEquals(1, alarms.size());
		// A repeating entry without an interval gets interval 0.
		assertEquals(0L, alarms.get(0).interval);
		long offset = alarms.get(0).triggerAtTime - today(6, 30);
		// The offset is measured from today's 06:30 with no next-day shift, unlike the one-shot in
		// the first test.
		assertTrue(offset >= 0 && offset < 1000);
	}
}
