/*
 * Singleton that passes in-app purchase and restore requests to a BillingService and reports
 * outcomes to script callbacks. onCreate() must run first: it creates the Handler,
 * PurchaseObserver and BillingService and asks whether billing is supported. onStart() and
 * onStop() register and unregister the observer with ResponseHandler. Purchases are restored
 * automatically once both setInAppSupported() and setPublicKey() have run, unless a saved marker
 * shows that a restore already happened.
 */
package com.veltetor;

import android.content.Context;
import android.os.Handler;

public class InAppManager {
	
	private BillingService m_billingService;
	private PurchaseObserver m_purchaseObserver;
	private Handler m_billingHandler;
	private boolean m_inAppSupported = false;
	private boolean m_isPublicKeySet = false;
	/**
	 * Callback id of the request in flight, or 0; every callCallback resets it to 0.
	 */
	private int m_securityCallback = 0;
	
	// Singleton behavior
	private static InAppManager s_instance = new InAppManager();
	
	public static InAppManager getInstance()
	{
		return s_instance;
	}
	
    private void tryToRestorePurchases()
    {
    	// Both flags are needed, so the restore waits for whichever of the two setters is called
    	// second.
    	if(m_inAppSupported && m_isPublicKeySet)
    	{
    		boolean isAlreadyRestored = JniBridge.getInstance().Save_readData("_ANDROID_INTERNAL_INAPP_#ALREADY_RESTORED#") != null;
    		JniBridge.LOG("isAlreadyRestored " + isAlreadyRestored);
    		if(!isAlreadyRestored)
    		{
    			// Callback 0 means no script function receives the result.
    			restore(0);
    		}
    	}
    }
    
	public void setInAppSupported()
	{
		m_inAppSupported = true;
		tryToRestorePurchases();
	}
	
	public void setPublicKey(String base64EncodedPublicKey)
	{
		Security.setPublicKey(base64EncodedPublicKey);
		m_isPublicKeySet = true;
		tryToRestorePurchases();
	}

	public void callCallback(int callback, String status)
	{
		if(callback != 0)
		{
			JniBridge.getInstance().callScriptFunctionString(callback, status);
		}
		m_securityCallback = 0;
	}
	
	public void onCreate(Context context)
	{
		m_billingHandler = new Handler();
        m_purchaseObserver = new PurchaseObserver(m_billingHandler);
        m_billingService = new BillingService();
        m_billingService.setContext(context);
        ResponseHandler.register(m_purchaseObserver);		
        m_billingService.checkBillingSupported("inapp");
	}
	
	public void onStart()
	{
        ResponseHandler.register(m_purchaseObserver);
        // A request still pending when the activity starts again is reported to the script as
        // failed.
        if(m_securityCallback != 0)
        {
        	JniBridge.LOG("------> Calling security callback");
        	callCallback(m_securityCallback, NativeEnum.INAPP_FAIL);
        }
	}
	
	public void onStop()
	{
        ResponseHandler.unregister(m_purchaseObserver);
	}
	
	public void onDestroy()
	{
		m_billingService.unbind();
	}
	
    public void load(String identifier)
    {
    }
    
    public void purchase(String identifier, int callback)
    {
    	m_securityCallback = callback;
    	
    	if(m_inAppSupported)
    	{
    		if(!m_billingService.requestPurchase(identifier, "inapp", callback))
    			callCallback(callback, NativeEnum.INAPP_CONNECTION_FAILURE);
    	}
    	else
    	{
   			callCallback(callback, NativeEnum.INAPP_NOT_SUPPORTED);
    	}
    }
    
    public void restore(int callback)
    {
    	m_securityCallback = callback;

    	if(m_inAppSupported)
    	{
    		if(!m_billingService.restoreTransactions(callback))
    			callCallback(callback, NativeEnum.INAPP_CONNECTION_FAILURE);
    	}
    	else
    	{
   			callCallback(callback, NativeEnum.INAPP_NOT_SUPPORTED);
    	}
    }
}
