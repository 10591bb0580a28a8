package com.veltetor;

/**
 * Names and codes of the market's in-app billing, version 2.
 */
public class BillingConsts {
	
	// Response codes of the market, in the order of their values 0..6
	public enum ResponseCode {
		/**
		 * The ordinals are the market's response values 0..6, and valueOf(int) indexes values() by
		 * them, so moving or inserting a constant changes which code each int means.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;
		
		// An unknown value is taken as RESULT_ERROR
		public static ResponseCode valueOf(int index) {
			// For example, valueOf(7) and valueOf(-1) both give RESULT_ERROR.
			return valueAt(values(), index, RESULT_ERROR);
		}
		
		/**
		 * Only four codes have a native value of their own. Item unavailable, developer error and
		 * error all give INAPP_FAIL. A null code throws NullPointerException in the switch.
		 */
		public static String toNativeEnum(ResponseCode code) {
			switch (code) {
			case RESULT_OK:
				return NativeEnum.INAPP_SUCCESS;
			case RESULT_USER_CANCELED:
				return NativeEnum.INAPP_CANCEL;
			case RESULT_BILLING_UNAVAILABLE:
				return NativeEnum.INAPP_NOT_SUPPORTED;
			case RESULT_SERVICE_UNAVAILABLE:
				return NativeEnum.INAPP_CONNECTION_FAILURE;
			default:
				return NativeEnum.INAPP_FAIL;
			}
		}
	}
	
	// Purchase states of an order, in the order of their values 0..2
	public enum PurchaseState {
		/**
		 * The ordinals 0..2 are the purchaseState numbers in the signed order JSON, so the order
		 * of these constants must not change.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED;
		
		// An unknown value is taken as CANCELED, which changes no saved state
		public static PurchaseState valueOf(int index) {
			return valueAt(values(), index, CANCELED);
		}
	}
	
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE_NAME = "com.android.vending";
	
	// Broadcasts from the market
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	
	// Extras of those broadcasts
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";
	
	// Keys of the request and reply bundles
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	public static final String BILLING_REQUEST_NONCE = "NONCE";
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	/**
	 * Read as the default when a reply or broadcast carries no request id. It is never stored as a
	 * key of sent requests.
	 */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
	
	/**
	 * Put into every request bundle under API_VERSION.
	 */
	public static final int API_VERSION = 2;
	
	private static <T> T valueAt(T[] values, int index, T otherwise) {
		// Any index outside 0..length-1 gives the fallback, so these lookups never throw for bad
		// input.
		return index >= 0 && index < values.length ? values[index] : otherwise;
	}
}
