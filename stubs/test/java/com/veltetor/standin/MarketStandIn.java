// Stand-in for the market's in-app billing service (version 2), a host outside this project. It
// answers unpaid: billing is supported, a purchase gets its buy page and then USER_CANCELED, a
// restore gets OK and reports no orders. Only a test's own call changes the response code or
// reports an order, signed with a key that the test makes. See README.md.
package com.veltetor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class MarketStandIn extends IMarketBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;

	private final Application m_application;
	private long m_lastRequestId = 0;
	private Integer m_responseCode = null;
	private String m_order = null;
	private PrivateKey m_signingKey = null;

	/** The notification ids that the app confirmed. */
	public final List<String> confirmed = new ArrayList<String>();

	/** Registers a new stand-in as the service that the market's bind intent reaches. */
	public static MarketStandIn register(Application application) {
		MarketStandIn market = new MarketStandIn(application);
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		return market;
	}

	private MarketStandIn(Application application) {
		m_application = application;
	}

	/** A test's call: every later request is answered with this response code. */
	public void answerWith(int responseCode) {
		m_responseCode = responseCode;
	}

	/** A test's call: the market notifies one order of productId in purchaseState, signed with signingKey. */
	public void reportOrder(String productId, int purchaseState, PrivateKey signingKey) {
		String notificationId = "notify-" + (m_lastRequestId + 1);
		m_order = "{\"notificationId\":\"" + notificationId + "\",\"orderId\":\"order-" + notificationId
				+ "\",\"packageName\":\"" + m_application.getPackageName() + "\",\"productId\":\"" + productId
				+ "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":" + purchaseState
				+ ",\"developerPayload\":\"\"}";
		m_signingKey = signingKey;
		broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notificationId));
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		long requestId = ++m_lastRequestId;
		int responseCode = RESULT_OK;
		Bundle reply = new Bundle();
		switch (request.getString("BILLING_REQUEST")) {
		case "REQUEST_PURCHASE":
			reply.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(m_application, 0,
					new Intent("com.android.vending.billing.BUY_PAGE"), PendingIntent.FLAG_IMMUTABLE));
			responseCode = RESULT_USER_CANCELED;
			break;
		case "GET_PURCHASE_INFORMATION":
			sendPurchaseState(request.getLong("NONCE"));
			break;
		case "CONFIRM_NOTIFICATIONS":
			confirmed.addAll(Arrays.asList(request.getStringArray("NOTIFY_IDS")));
			break;
		}
		reply.putInt("RESPONSE_CODE", RESULT_OK);
		reply.putLong("REQUEST_ID", requestId);
		broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
				.putExtra("response_code", m_responseCode != null ? m_responseCode : responseCode));
		return reply;
	}

	private void sendPurchaseState(long nonce) {
		String signedData = "{\"nonce\":" + nonce + ",\"orders\":[" + (m_order != null ? m_order : "") + "]}";
		String signature = "";
		if (m_signingKey != null) {
			try {
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(m_signingKey);
				signer.update(signedData.getBytes("UTF-8"));
				signature = Base64.getEncoder().encodeToString(signer.sign());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		m_order = null;
		broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", signature));
	}

	private void broadcast(Intent intent) {
		m_application.sendBroadcast(intent);
	}
}
