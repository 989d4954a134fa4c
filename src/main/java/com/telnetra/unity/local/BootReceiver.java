/*
 * On BOOT_COMPLETED, starts AlarmService with the boot code in its extra, so the service re-arms
 * the entries the game stored.
 */
package com.telnetra.unity.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives BOOT_COMPLETED and has AlarmService re-arm the stored notifications.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action does nothing, so no other broadcast starts the service.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Intent serviceIntent = new Intent(context, AlarmService.class);
			serviceIntent.putExtra(AlarmService.INTENT_CODE_KEY, AlarmService.CODE_VALUE_BOOT_COMPLETED);
			context.startService(serviceIntent);
		}
	}
}
