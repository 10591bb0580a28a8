/*
 * Receives billing results and turns them into saved values and script callbacks. A purchase state
 * change saves the item id as "true" when purchased and "false" when refunded. Request and restore
 * responses show a message box on a developer error and pass the converted response code to the
 * request's callback. postPurchaseStateChange moves state changes onto the constructor's Handler.
 * startBuyPageActivity opens the purchase page through a startIntentSender found by reflection, or
 * sends the PendingIntent directly.
 */
package com.veltetor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import java.lang.reflect.Method;

public class PurchaseObserver
{
	public PurchaseObserver(Handler handler)
	{
		m_handler = handler;
		// Runs after the field initializers, so m_activity is already set from
		// MainActivity.getInstance when the lookup uses it.
		initCompatibilityLayer();		
	}
	
	public void onBillingSupported(boolean supported, String type) { 
		// Only an "inapp" report with supported true changes anything; an unsupported report
		// leaves InAppManager as it is.
		if (type.equals("inapp")) {
			if (supported)
				InAppManager.getInstance().setInAppSupported();
		}
		else if (type.equals("subs")) {
			// subscriptions are not handled
		}
	}
	
	public void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String itemId, 
			int quantity, long purchaseTime, String developerPayload)
	{
	    JniBridge.LOG("onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
	    
	    // Other purchase states are only logged; quantity, time and payload are not used.
	    if (purchaseState == BillingConsts.PurchaseState.PURCHASED) {
	    	JniBridge.getInstance().Save_writeData(itemId, "true");
	    } else if (purchaseState == BillingConsts.PurchaseState.REFUNDED) {
	    	JniBridge.getInstance().Save_writeData(itemId, "false");
	    }
	}
	
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request, BillingConsts.ResponseCode responseCode)
	{
		JniBridge.LOG("onRequestPurchaseResponse: " + request.getProductId() + ": " + responseCode);
		
		if (responseCode == BillingConsts.ResponseCode.RESULT_DEVELOPER_ERROR) {
			String msg = "RESULT_DEVELOPER_ERROR\nProduct: \"" + request.getProductId() + "\"\n";
			if (JniBridge.isDebug())
				msg += "This is a DEBUG build";
			JniBridge.getInstance().System_messageBox(0, "RequestPurchase failed", msg, NativeEnum.MSGBOX_OK);
		}
		
		// the key is saved locally once the purchase state change confirms the purchase
	    if (request.getCallback() != 0)
	    	InAppManager.getInstance().callCallback(
	    			request.getCallback(), 
	    			BillingConsts.ResponseCode.toNativeEnum(responseCode));
	}
	
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, BillingConsts.ResponseCode responseCode)
	{
		JniBridge.LOG("onRestoreTransactionsResponse: " + responseCode);
	
		if (responseCode == BillingConsts.ResponseCode.RESULT_DEVELOPER_ERROR) {
			String msg = "RESULT_DEVELOPER_ERROR\n";
			if (JniBridge.isDebug()) {
				msg += "This is a DEBUG build";
			} else {				
				msg += "Check if your app public key from Google Play matches the one set through Android_setPublicKeyBase64.";
				msg += "\nCheck if the versionCode and versionName of the previous APK send to Google Play matches the one in your Manifest (this error can be normal if this is a new version of your app).";
			}
			JniBridge.getInstance().System_messageBox(0, "RestoreTransactions failed", msg, NativeEnum.MSGBOX_OK);
		}
			
		// if the restore succeeded save a key locally
		if (responseCode == BillingConsts.ResponseCode.RESULT_OK)
	    	JniBridge.getInstance().Save_writeData("_ANDROID_INTERNAL_INAPP_#ALREADY_RESTORED#", "true");
	    
	    // A callback of 0 means no caller is waiting; otherwise the caller gets the response code
	    // converted by toNativeEnum.
	    if (request.getCallback() != 0)
	    	InAppManager.getInstance().callCallback(
	    			request.getCallback(), 
	    			BillingConsts.ResponseCode.toNativeEnum(responseCode));
	}

	private void initCompatibilityLayer() 
	{
		try {
		    // Looks up startIntentSender(IntentSender, Intent, int, int, int) on the activity's
		    // runtime class. If it is missing or access is denied, the field stays null and
		    // startBuyPageActivity sends the PendingIntent instead.
		    m_startIntentSender = m_activity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
		} catch (SecurityException e) {
		    m_startIntentSender = null;
		} catch (NoSuchMethodException e) {
		    m_startIntentSender = null;
		}
	}

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		// The one shared argument array is refilled in full before each invoke, and errors are
		// logged rather than thrown.
		if (m_startIntentSender != null) {
		    try {
		        // This implements the method call:
		        // m_activity.startIntentSender(pendingIntent.getIntentSender(),
		        //                              intent, 0, 0, 0);
		        m_startIntentSenderArgs[0] = pendingIntent.getIntentSender();
		        m_startIntentSenderArgs[1] = intent;
		        m_startIntentSenderArgs[2] = Integer.valueOf(0);
		        m_startIntentSenderArgs[3] = Integer.valueOf(0);
		        m_startIntentSenderArgs[4] = Integer.valueOf(0);
		        m_startIntentSender.invoke(m_activity, m_startIntentSenderArgs);
		    } catch (Exception e) {
		        JniBridge.LOG("error starting activity");
		        e.printStackTrace();
		    }
		}
		else {
		    // startIntentSender is unavailable, send the pending intent directly
		    try {
		        pendingIntent.send(m_activity, 0 /* code */, intent);
		    } catch (PendingIntent.CanceledException e) {
		    	JniBridge.LOG("error starting activity");
		        e.printStackTrace();
		    }
		}
	}
	
	void postPurchaseStateChange(final BillingConsts.PurchaseState purchaseState, 
			final String productId, final int quantity, final long purchaseTime, final String developerPayload)
	{	
		// Posting makes onPurchaseStateChange, and the save writes it triggers, run on the
		// Handler's thread rather than the caller's.
		m_handler.post(new Runnable()
        {
			@Override
            public void run() {
				onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
				}
        });
	}
	
    /**
     * The parameter types must match startIntentSender exactly, or getMethod will not find it.
     */
    private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
	    IntentSender.class, Intent.class, int.class, int.class, int.class
	};
    private Method m_startIntentSender;
	private Object[] m_startIntentSenderArgs = new Object[5];
	private final Activity m_activity = MainActivity.getInstance();
	private final Handler m_handler;
}
