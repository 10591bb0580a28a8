package com.veltetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the market's billing broadcasts, declared in the manifest, and hands them to the billing
 * service.
 */
public class BillingReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Broadcasts are dropped until some BillingService has had setContext called.
		BillingService.handleBroadcast(intent);
	}
}
