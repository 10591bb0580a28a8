/*
 * Robolectric tests of in-app billing through the bridge, using the market registered by GameHost.
 * Orders are signed with KEYS, whose public half the tests hand to the bridge; orders signed with
 * OTHER_KEYS must be rejected. The tests check that signed orders save "true" or "false" per
 * product and that notifications are confirmed. They also cover the automatic restore at start,
 * billing being unavailable, the dialog for a developer error, and a request still open when the
 * activity restarts.
 */
package com.veltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class InAppTest extends GameHost {
	/**
	 * New 1024-bit RSA pairs are made once when the class loads, and are shared by every test.
	 */
	private static final KeyPair KEYS = keyPair();
	private static final KeyPair OTHER_KEYS = keyPair();
	private static final String RESTORED = "_ANDROID_INTERNAL_INAPP_#ALREADY_RESTORED#";
	/**
	 * Values as in PurchaseState: 0 is PURCHASED, 2 is REFUNDED.
	 */
	private static final int PURCHASED = 0;
	private static final int REFUNDED = 2;

	private static KeyPair keyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void setKey() {
		// NO_WRAP gives the key as one line with no line breaks.
		bridge.Android_setPublicKeyBase64(Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP));
		idle();
	}

	private int restoresAnswered() {
		// Counts the log lines for successful restore answers among the engine calls so far.
		return Collections.frequency(calls(), "nativeLog onRestoreTransactionsResponse: RESULT_OK");
	}

	@Test
	public void inAppPurchase() {
		setKey();
		bridge.InAppPurchase_purchase("gold", 9);
		idle();
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		assertTrue(calls().contains("callScriptFunctionString 9 CANCEL"));
		assertNull(bridge.Save_readData("gold"));

		// Only after a signed order is reported is the product saved and its single notification
		// confirmed.
		market.reportOrder("gold", PURCHASED, KEYS.getPrivate());
		idle();
		assertEquals("true", bridge.Save_readData("gold"));
		assertEquals(1, market.confirmed.size());
	}

	@Test
	public void billingSupportedAtStartAndOneAutomaticRestore() throws Exception {
		bridge.InAppPurchase_restore(4);
		assertTrue(calls().contains("callScriptFunctionString 4 SUCCESS"));
		// Clears what the explicit restore saved, so the RESTORED marker checked next can only
		// come from the restore started by setKey.
		bridge.Save_resetData();
		com.veltetor.standin.EngineStandIn.calls.clear();
		setKey();
		assertEquals(1, restoresAnswered());
		assertEquals("true", bridge.Save_readData(RESTORED));

		// The marker saved before this relaunch is expected to stop a second automatic restore.
		launch();
		setKey();
		assertEquals(0, restoresAnswered());
	}

	@Test
	public void signedOrdersSaveTheirStateAndWrongSignaturesNothing() {
		setKey();
		// A signature from the other key fails verification, so nothing is saved and nothing is
		// confirmed.
		market.reportOrder("gold", PURCHASED, OTHER_KEYS.getPrivate());
		idle();
		assertNull(bridge.Save_readData("gold"));
		assertTrue(market.confirmed.isEmpty());

		market.reportOrder("gold", PURCHASED, KEYS.getPrivate());
		idle();
		assertEquals("true", bridge.Save_readData("gold"));
		// A refund of the same product turns its saved value to "false".
		market.reportOrder("gold", REFUNDED, KEYS.getPrivate());
		idle();
		assertEquals("false", bridge.Save_readData("gold"));
	}

	@Test
	public void notSupportedWhenBillingIsNot() throws Exception {
		// Set before launch, so the check made at start already sees billing as unavailable, and
		// both calls then report NOT_SUPPORTED.
		market.answerWith(BillingConsts.ResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal());
		launch();
		bridge.InAppPurchase_purchase("gold", 9);
		bridge.InAppPurchase_restore(4);
		assertEquals(Arrays.asList("callScriptFunctionString 9 NOT_SUPPORTED", "callScriptFunctionString 4 NOT_SUPPORTED"), calls());
	}

	@Test
	public void developerErrorShowsAMessageBox() {
		market.answerWith(BillingConsts.ResponseCode.RESULT_DEVELOPER_ERROR.ordinal());
		bridge.InAppPurchase_purchase("gold", 9);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("RESULT_DEVELOPER_ERROR"));
		assertTrue(calls().contains("callScriptFunctionString 9 FAIL"));
	}

	@Test
	public void requestStillOpenOnStartFails() {
		bridge.InAppPurchase_purchase("gold", 9);
		// The buy page takes the foreground; the market answers while the activity is stopped.
		controller.pause().stop();
		idle();
		controller.restart();
		// The purchase sent before the stop is expected to end as FAIL once the activity restarts.
		assertTrue(calls().contains("callScriptFunctionString 9 FAIL"));
	}
}
