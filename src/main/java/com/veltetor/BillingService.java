/*
 * Sends requests to the market's billing service through BillingRequest objects. Each request runs
 * at once when the service is connected; otherwise the service is bound first and the request
 * waits in m_pendingRequests until onServiceConnected empties that queue. An accepted request with
 * a request id waits in m_sentRequests until handleBroadcast matches its RESPONSE_CODE broadcast
 * and passes the code to the current observer. Notify broadcasts start a GET_PURCHASE_INFORMATION
 * request. Purchase-state broadcasts are verified by Security, reported to the observer and
 * confirmed. setContext must come before any request, because it sets both the context used for
 * binding and the static instance that broadcasts are routed to.
 */
package com.veltetor;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Sends requests to the market's billing service (version 2). A request made before the service
 * is connected is sent once it is; the market answers each sent request later with a RESPONSE_CODE
 * broadcast, which ends it.
 */
public class BillingService implements ServiceConnection {
	
	/**
	 * Set by setContext; until then handleBroadcast drops every broadcast.
	 */
	private static BillingService s_current;
	private Context m_context;
	private IMarketBillingService m_service;
	/**
	 * True from a successful bindService until unbind, so binding is attempted only while it is
	 * false.
	 */
	private boolean m_bound = false;
	/**
	 * Requests made while no service is connected, run in the order they were made.
	 */
	private final LinkedList<BillingRequest> m_pendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Keyed by the request id from the market's reply; remove() in handleBroadcast means a second
	 * broadcast with the same id finds nothing.
	 */
	private final HashMap<Long, BillingRequest> m_sentRequests = new HashMap<Long, BillingRequest>();
	
	abstract class BillingRequest {
		
		final String m_method;
		
		BillingRequest(String method)
		{
			m_method = method;
		}
		
		/** False when the market's service can't be bound. */
		boolean runRequest()
		{
			// When not connected but already bound, bindToMarketBillingService returns true at
			// once and the request just joins the queue.
			if (m_service != null) {
				run();
				return true;
			}
			if (!bindToMarketBillingService())
				return false;
			m_pendingRequests.add(this);
			return true;
		}
		
		void run()
		{
			// Needs m_service set; runRequest and the loop in onServiceConnected call this only
			// when it is.
			Bundle request = new Bundle();
			request.putString(BillingConsts.BILLING_REQUEST_METHOD, m_method);
			request.putInt(BillingConsts.BILLING_REQUEST_API_VERSION, BillingConsts.API_VERSION);
			request.putString(BillingConsts.BILLING_REQUEST_PACKAGE_NAME, m_context.getPackageName());
			addParams(request);
			try {
				Bundle response = m_service.sendBillingRequest(request);
				BillingConsts.ResponseCode code = BillingConsts.ResponseCode.valueOf(
						response.getInt(BillingConsts.BILLING_RESPONSE_RESPONSE_CODE));
				// A reply without REQUEST_ID reads as -1, the invalid id, so it is treated as a
				// reply given at once.
				long requestId = response.getLong(BillingConsts.BILLING_RESPONSE_REQUEST_ID,
						BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
				// A request the market refuses, or answers at once without a request id, ends here.
				if (code != BillingConsts.ResponseCode.RESULT_OK || requestId == BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID) {
					responseCodeReceived(code);
					return;
				}
				// Registered under its id so the later RESPONSE_CODE broadcast can find this
				// request.
				m_sentRequests.put(requestId, this);
				onReply(response);
			} catch (RemoteException e) {
				JniBridge.WARNING("BillingService: " + m_method + " failed: " + e.toString());
				// With the service cleared, later runRequest calls queue instead of using it, and
				// this request ends as RESULT_SERVICE_UNAVAILABLE.
				m_service = null;
				responseCodeReceived(BillingConsts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			}
		}
		
		void responseCodeReceived(BillingConsts.ResponseCode code)
		{
			// The observer is read when the answer arrives, so an answer that comes while none is
			// registered is dropped.
			PurchaseObserver observer = ResponseHandler.getPurchaseObserver();
			if (observer != null)
				onResponse(observer, code);
		}
		
		/**
		 * Default hooks add no parameters, ignore the reply and report nothing; subclasses
		 * override only the ones they need.
		 */
		void addParams(Bundle request) {}
		void onReply(Bundle response) {}
		void onResponse(PurchaseObserver observer, BillingConsts.ResponseCode code) {}
	}
	
	class CheckBillingSupported extends BillingRequest {
		private final String m_type;
		
		CheckBillingSupported(String type)
		{
			super("CHECK_BILLING_SUPPORTED");
			m_type = type;
		}
		
		@Override
		void addParams(Bundle request)
		{
			request.putString(BillingConsts.BILLING_REQUEST_ITEM_TYPE, m_type);
		}
		
		@Override
		void onResponse(PurchaseObserver observer, BillingConsts.ResponseCode code)
		{
			// Only RESULT_OK counts as supported; any other code, including an unknown value read
			// as RESULT_ERROR, reports false for this item type.
			observer.onBillingSupported(code == BillingConsts.ResponseCode.RESULT_OK, m_type);
		}
	}
	
	public class RequestPurchase extends BillingRequest {
		private final String m_productId;
		private final String m_type;
		private final int m_callback;
		
		RequestPurchase(String productId, String type, int callback)
		{
			super("REQUEST_PURCHASE");
			m_productId = productId;
			m_type = type;
			m_callback = callback;
		}
		
		/**
		 * These getters let the observer tie the response passed in onResponse to its product and
		 * script callback.
		 */
		public String getProductId()
		{
			return m_productId;
		}
		
		public int getCallback()
		{
			return m_callback;
		}
		
		@Override
		void addParams(Bundle request)
		{
			request.putString(BillingConsts.BILLING_REQUEST_ITEM_ID, m_productId);
			request.putString(BillingConsts.BILLING_REQUEST_ITEM_TYPE, m_type);
		}
		
		@Override
		void onReply(Bundle response)
		{
			// The market's buy page; its outcome comes later as broadcasts.
			PendingIntent buyPage = response.getParcelable(BillingConsts.BILLING_RESPONSE_PURCHASE_INTENT);
			PurchaseObserver observer = ResponseHandler.getPurchaseObserver();
			// Without a buy page or an observer nothing is shown, but the request stays in
			// m_sentRequests and still ends with its RESPONSE_CODE broadcast.
			if (buyPage != null && observer != null)
				observer.startBuyPageActivity(buyPage, new Intent());
		}
		
		@Override
		void onResponse(PurchaseObserver observer, BillingConsts.ResponseCode code)
		{
			observer.onRequestPurchaseResponse(this, code);
		}
	}
	
	public class RestoreTransactions extends BillingRequest {
		private final int m_callback;
		
		RestoreTransactions(int callback)
		{
			super("RESTORE_TRANSACTIONS");
			m_callback = callback;
		}
		
		public int getCallback()
		{
			return m_callback;
		}
		
		@Override
		void addParams(Bundle request)
		{
			// Each restore registers a fresh nonce with Security, and verifyPurchase accepts
			// signed data only if it carries a registered nonce.
			request.putLong(BillingConsts.BILLING_REQUEST_NONCE, Security.generateNonce());
		}
		
		@Override
		void onResponse(PurchaseObserver observer, BillingConsts.ResponseCode code)
		{
			observer.onRestoreTransactionsResponse(this, code);
		}
	}
	
	/** Asks for the signed orders behind notifications, and confirms them once handled. */
	class NotificationRequest extends BillingRequest {
		private final String[] m_notifyIds;
		
		NotificationRequest(String method, String[] notifyIds)
		{
			super(method);
			m_notifyIds = notifyIds;
		}
		
		@Override
		void addParams(Bundle request)
		{
			// Only GET_PURCHASE_INFORMATION carries a nonce; CONFIRM_NOTIFICATIONS sends the ids
			// alone.
			if (m_method.equals("GET_PURCHASE_INFORMATION"))
				request.putLong(BillingConsts.BILLING_REQUEST_NONCE, Security.generateNonce());
			request.putStringArray(BillingConsts.BILLING_REQUEST_NOTIFY_IDS, m_notifyIds);
		}
	}
	
	/**
	 * The latest call wins, both for the context and for the instance that broadcasts go to.
	 */
	public void setContext(Context context)
	{
		m_context = context;
		s_current = this;
	}
	
	/**
	 * All three return false only when binding fails; true means sent or queued, not that the
	 * market agreed.
	 */
	public boolean checkBillingSupported(String type)
	{
		return new CheckBillingSupported(type).runRequest();
	}
	
	public boolean requestPurchase(String productId, String type, int callback)
	{
		return new RequestPurchase(productId, type, callback).runRequest();
	}
	
	public boolean restoreTransactions(int callback)
	{
		return new RestoreTransactions(callback).runRequest();
	}
	
	/**
	 * Queued requests stay in m_pendingRequests.
	 */
	public void unbind()
	{
		if (m_bound)
			m_context.unbindService(this);
		m_bound = false;
		m_service = null;
	}
	
	private boolean bindToMarketBillingService()
	{
		// Already bound, even if not yet connected, counts as success, so a second request waits
		// in the same queue.
		if (m_bound)
			return true;
		try {
			Intent intent = new Intent(BillingConsts.MARKET_BILLING_SERVICE_ACTION);
			intent.setPackage(BillingConsts.MARKET_PACKAGE_NAME);
			m_bound = m_context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			// A SecurityException leaves m_bound false, so runRequest returns false and nothing is
			// queued.
			JniBridge.ERROR("BillingService: " + e.toString());
		}
		if (!m_bound)
			JniBridge.WARNING("BillingService: could not bind to the market's billing service");
		return m_bound;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		m_service = IMarketBillingService.Stub.asInterface(service);
		// The loop stops if a run clears m_service after a RemoteException, and the remaining
		// requests stay queued.
		while (m_service != null && !m_pendingRequests.isEmpty())
			m_pendingRequests.removeFirst().run();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// m_bound stays true, so later requests queue until onServiceConnected is called again.
		m_service = null;
	}
	
	/** Called by BillingReceiver with each broadcast of the market. */
	static void handleBroadcast(Intent intent)
	{
		BillingService service = s_current;
		String action = intent.getAction();
		if (service == null || action == null)
			return;
		if (action.equals(BillingConsts.ACTION_RESPONSE_CODE)) {
			// A missing id reads as -1, which run never stores, so broadcasts with unknown or
			// missing ids are ignored.
			BillingRequest request = service.m_sentRequests.remove(
					intent.getLongExtra(BillingConsts.INAPP_REQUEST_ID, BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID));
			// A missing response code is read as RESULT_ERROR.
			if (request != null)
				request.responseCodeReceived(BillingConsts.ResponseCode.valueOf(
						intent.getIntExtra(BillingConsts.INAPP_RESPONSE_CODE, BillingConsts.ResponseCode.RESULT_ERROR.ordinal())));
		} else if (action.equals(BillingConsts.ACTION_NOTIFY)) {
			// Each notify broadcast carries a single id, wrapped in an array for the request
			// bundle.
			String[] notifyIds = { intent.getStringExtra(BillingConsts.NOTIFICATION_ID) };
			// Created with service.new because the inner request uses that instance's context,
			// queue and maps.
			service.new NotificationRequest("GET_PURCHASE_INFORMATION", notifyIds).runRequest();
		} else if (action.equals(BillingConsts.ACTION_PURCHASE_STATE_CHANGED)) {
			service.purchaseStateChanged(intent.getStringExtra(BillingConsts.INAPP_SIGNED_DATA),
					intent.getStringExtra(BillingConsts.INAPP_SIGNATURE));
		}
	}
	
	/**
	 * Only verified orders reach the observer, and only their notifications are confirmed; without
	 * an observer nothing is confirmed, so the market notifies again.
	 */
	private void purchaseStateChanged(String signedData, String signature)
	{
		PurchaseObserver observer = ResponseHandler.getPurchaseObserver();
		if (observer == null)
			return;
		// null means a bad signature, an unknown nonce or unreadable JSON; the whole broadcast is
		// then dropped, with nothing reported and nothing confirmed.
		ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);
		if (purchases == null)
			return;
		ArrayList<String> notifyIds = new ArrayList<String>();
		for (Security.VerifiedPurchase purchase : purchases) {
			// Orders without a notification id are still reported to the observer but are not
			// confirmed.
			if (purchase.notificationId != null)
				notifyIds.add(purchase.notificationId);
			observer.postPurchaseStateChange(purchase.purchaseState, purchase.productId, 1,
					purchase.purchaseTime, purchase.developerPayload);
		}
		// For example, two orders of which only one has an id lead to one CONFIRM_NOTIFICATIONS
		// request with that id; with no ids, no request is sent.
		if (!notifyIds.isEmpty())
			new NotificationRequest("CONFIRM_NOTIFICATIONS", notifyIds.toArray(new String[0])).runRequest();
	}
}
