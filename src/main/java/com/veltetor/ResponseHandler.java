package com.veltetor;

/**
 * Holds the observer that billing results are handed to while the activity is started; results
 * that arrive while none is registered are dropped.
 */
public class ResponseHandler {
	
	/**
	 * Written by the activity and read from billing callbacks. Every access goes through these
	 * synchronized methods.
	 */
	private static PurchaseObserver s_purchaseObserver;
	
	public static synchronized void register(PurchaseObserver observer)
	{
		s_purchaseObserver = observer;
	}
	
	public static synchronized void unregister(PurchaseObserver observer)
	{
		// Only the observer that is registered can clear the field, so a late unregister from an
		// older observer leaves a newer one in place.
		if (s_purchaseObserver == observer)
			s_purchaseObserver = null;
	}
	
	static synchronized PurchaseObserver getPurchaseObserver()
	{
		return s_purchaseObserver;
	}
}
