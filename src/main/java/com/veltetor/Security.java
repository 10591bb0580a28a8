package com.veltetor;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checks the market's signed purchase data against the app's public key, and the nonces that this
 * app handed out with its requests.
 */
public class Security {
	
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	/**
	 * Nonces must be unpredictable for the check in verifyPurchase to mean anything.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Holds nonces that have been issued but not yet seen in signed data. Each one is removed when
	 * it is seen.
	 */
	private static final HashSet<Long> s_knownNonces = new HashSet<Long>();
	private static String s_base64EncodedPublicKey = null;
	
	/** One order of the signed data, as the market reported it. */
	public static class VerifiedPurchase {
		public BillingConsts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public long purchaseTime;
		public String developerPayload;
	}
	
	public static void setPublicKey(String base64EncodedPublicKey)
	{
		s_base64EncodedPublicKey = base64EncodedPublicKey;
	}
	
	public static long generateNonce()
	{
		long nonce = RANDOM.nextLong();
		s_knownNonces.add(nonce);
		return nonce;
	}
	
	/**
	 * Returns the orders of signedData when the signature matches the public key and the nonce is
	 * one this app issued; null otherwise, so nothing is changed.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature)
	{
		// With no public key set, every purchase is rejected.
		if (signedData == null || signature == null || signature.length() == 0 || s_base64EncodedPublicKey == null) {
			JniBridge.ERROR("Security: purchase data not signed, or no public key set");
			return null;
		}
		if (!verify(s_base64EncodedPublicKey, signedData, signature)) {
			JniBridge.ERROR("Security: signature does not match");
			return null;
		}
		
		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		try {
			JSONObject json = new JSONObject(signedData);
			// Each nonce is good for one answer only.
			if (!s_knownNonces.remove(json.optLong("nonce"))) {
				JniBridge.ERROR("Security: unknown nonce");
				return null;
			}
			JSONArray orders = json.optJSONArray("orders");
			// Signed data without an "orders" array gives an empty list, not null, so the caller
			// confirms nothing.
			for (int i = 0; orders != null && i < orders.length(); ++i) {
				JSONObject order = orders.getJSONObject(i);
				VerifiedPurchase purchase = new VerifiedPurchase();
				// getInt and getString throw when a field is missing, which rejects the whole
				// batch. An out-of-range state becomes CANCELED.
				purchase.purchaseState = BillingConsts.PurchaseState.valueOf(order.getInt("purchaseState"));
				purchase.notificationId = order.has("notificationId") ? order.getString("notificationId") : null;
				purchase.productId = order.getString("productId");
				purchase.purchaseTime = order.optLong("purchaseTime");
				// Gives null, not "", when the payload is absent.
				purchase.developerPayload = order.optString("developerPayload", null);
				purchases.add(purchase);
			}
		} catch (JSONException e) {
			JniBridge.ERROR("Security: " + e.toString());
			return null;
		}
		return purchases;
	}
	
	private static boolean verify(String base64EncodedPublicKey, String signedData, String signature)
	{
		try {
			byte[] decodedKey = Base64.decode(base64EncodedPublicKey, Base64.DEFAULT);
			// The key is an X.509-encoded RSA public key, base64-encoded.
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			// The signature covers the exact UTF-8 bytes received, so the string must not be
			// parsed and rebuilt before this check.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// A key or signature that can't be read verifies nothing.
			JniBridge.ERROR("Security: " + e.toString());
			return false;
		}
	}
}
