/*
 * Forwards an alarm broadcast to AlarmService as a start request tagged with the broadcast code.
 * It copies the notification id, message and repeat flag, using defaults for any that are missing.
 */
package com.telnetra.unity.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, AlarmService.class);
		serviceIntent.putExtra(AlarmService.INTENT_CODE_KEY, AlarmService.CODE_VALUE_BROADCAST);
		Bundle extra = intent.getExtras();
		// Without extras the service still gets the broadcast code, and then posts a notification
		// with the default id and message.
		if (extra != null) {
			serviceIntent.putExtra(Notification.NOTIFICATION_ID, extra.getInt(Notification.NOTIFICATION_ID, Notification.DEFAULT_NOTIFICATION_ID));
			serviceIntent.putExtra(Notification.NOTIFICATION_MESSAGE, extra.getString(Notification.NOTIFICATION_MESSAGE, Notification.DEFAULT_NOTIFICATION_MESSAGE));
			serviceIntent.putExtra(Notification.JSON_KEY_REPEAT, extra.getBoolean(Notification.JSON_KEY_REPEAT, false));
		}
		context.startService(serviceIntent);
	}
}
