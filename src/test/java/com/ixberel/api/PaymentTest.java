/*
 * Drives NativePayment the way the game would, against fake stores (IInAppBillingService.Stub,
 * NIAPHelper and IapPlugin) whose static collections decide which products are sold, owned or
 * paid. Each test starts with clearStores wiping the SDK singletons and those collections. It then
 * calls start, which writes the market and disable flag into the app's meta-data before
 * MilcActivity is built. Answers to the game are recorded by ShadowNativeSupport under their
 * callback id. The calls helper polls for them, running the main looper each round, because store
 * work finishes on other threads.
 */
package com.ixberel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.ixberel.api.NativeSupport.NativePayment;
import com.mivivo.milcdev.MilcActivity;
import com.naver.android.appstore.iap.NIAPHelper;
import com.skplanet.dodo.IapPlugin;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.shadow.ShadowNativeSupport;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * NativePayment as the game calls it, after MilcActivity has started the SDK for the market
 * in the manifest meta-data (changed here through the package manager). Ids: 1 purchase-result
 * callback, 2/3 retrieve success/failure, 4 purchase failure.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	private MilcActivity activity;

	@Before
	public void clearStores() {
		// Empties the recorded native calls and unregistered ids, so answers left by an earlier
		// test cannot satisfy this test's checks.
		ShadowNativeSupport.reset();
		for (Class<?> iap : new Class<?>[] {IAPGooglePlay.class, IAPNaver.class, IAPTstore.class}) {
			// Each SDK store class keeps its instance in the static _instance. Nulling it makes
			// the next start build a fresh one for the new activity instead of reusing the
			// previous test's.
			ReflectionHelpers.setStaticField(iap, "_instance", null);
		}
		// Without this, a callback id set by another test could still receive purchase results
		// here.
		ReflectionHelpers.setStaticField(NativePayment.class, "_purchaseResultCallback", null);
		// The fake stores' catalogues and owned items are static, so they would otherwise carry
		// over between tests.
		IInAppBillingService.Stub.skus.clear();
		IInAppBillingService.Stub.owned.clear();
		NIAPHelper.products.clear();
		NIAPHelper.owned.clear();
		IapPlugin.paid.clear();
	}

	/**
	 * The meta-data must be changed before the activity is built, since the SDK reads the market
	 * and disable flag while MilcActivity starts. setup then runs the activity through resume.
	 */
	private MilcActivity start(String market, boolean paymentDisabled) {
		Bundle meta = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
		meta.putString("com.ixberel.api.marketData", market);
		meta.putBoolean("com.ixberel.api.disablePayment", paymentDisabled);
		// Play's billing service answers the bind, as it would on a device with the Play store.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"),
				new IInAppBillingService.Stub(RuntimeEnvironment.getApplication()));
		activity = Robolectric.buildActivity(MilcActivity.class).setup().get();
		return activity;
	}

	/** What the game's callback id received, in order, after running the main looper and waiting for the pool. */
	private static List<JSONObject> calls(int id, int atLeast) throws Exception {
		List<JSONObject> got = new ArrayList<JSONObject>();
		// Retries up to 1000 times, 10 ms apart (about ten seconds), because answers come from
		// pool threads. Each round idles the main looper so that callbacks posted to it run.
		for (int tries = 0; tries < 1000; tries++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The list is rebuilt each round from every recorded call, so a call seen in an
			// earlier round is not counted twice.
			got.clear();
			for (ShadowNativeSupport.Call call : ShadowNativeSupport.calls) {
				if (call.id == id) got.add(new JSONObject(call.json));
			}
			if (got.size() >= atLeast) break;
			Thread.sleep(10);
		}
		// The check is exact, not at-least: one answer too many also fails. The message lists
		// every recorded call.
		assertEquals("calls to " + id + ": " + ShadowNativeSupport.calls, atLeast, got.size());
		return got;
	}

	/**
	 * A purchase result carries a success flag. This asserts the failed case and returns the code
	 * under result, such as -709.
	 */
	private static String resultCode(JSONObject purchaseResult) throws Exception {
		assertFalse(purchaseResult.getBoolean("success"));
		return purchaseResult.getJSONObject("result").getString("code");
	}

	@Test
	public void googlePlayListsOnlySoldSkusAndMapsSeveralIdsOntoOne() throws Exception {
		start("GOOG", false);
		IInAppBillingService.Stub.skus.add("gem");
		// Idling after setting the callback lets whatever the SDK posts in reply run before the
		// product query is made.
		NativePayment.setPurchaseResultCallback(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Game ids a and b both map onto the sku gem, while c names a sku the stub does not sell.
		NativePayment.retrieveCashProducts("{\"a\":{\"productid\":\"gem\"},\"b\":{\"productid\":\"gem\"},"
				+ "\"c\":{\"productid\":\"gone\"}}", 2, 3);

		// The success answer on id 2 keeps a and b and drops c, and failure id 3 is freed: one
		// request is answered once and both of its ids are released.
		JSONObject products = calls(2, 1).get(0);
		assertTrue(products.has("a") && products.has("b"));
		assertFalse(products.has("c"));
		assertTrue(ShadowNativeSupport.unregistered.contains(3));

		// Input that is not JSON goes to the failure id with errorCode -800.
		NativePayment.retrieveCashProducts("{not json", 5, 6);
		assertEquals("-800", calls(6, 1).get(0).getString("errorCode"));
	}

	@Test
	public void googlePlayPurchaseIsValidatedAndItsFailureReported() throws Exception {
		start("GOOG", false);
		IInAppBillingService.Stub.skus.add("gem");
		NativePayment.setPurchaseResultCallback(1);
		shadowOf(Looper.getMainLooper()).idle();

		// A sku the stub does not list fails at once on id 4, with errorCode 4.
		NativePayment.purchaseCashProduct("none", "sn0", 4);
		assertEquals("4", calls(4, 1).get(0).getString("errorCode"));

		NativePayment.purchaseCashProduct("gem", "sn1", 4);
		ShadowActivity shadow = shadowOf(activity);
		// The buy screen is launched off the test thread, so this waits up to five seconds for its
		// intent-sender request. GOOG buys use request code 90001.
		for (int tries = 0; tries < 500 && shadow.getLastIntentSenderRequest() == null; tries++) Thread.sleep(10);
		assertEquals(90001, shadow.getLastIntentSenderRequest().requestCode);

		// A cancelled buy becomes a failed purchase result on callback 1 with code -709.
		activity.onActivityResult(90001, Activity.RESULT_CANCELED, null);
		assertEquals("-709", resultCode(calls(1, 1).get(0)));

		// the next buy shows its own item
		ShadowActivity.IntentSenderRequest first = shadow.getLastIntentSenderRequest();
		IInAppBillingService.Stub.skus.add("milk");
		NativePayment.purchaseCashProduct("milk", "sn2", 4);
		// Waits until the last request is no longer the first one, then reads the sku from the
		// pending intent to show that the screen belongs to milk and not gem.
		for (int tries = 0; tries < 500 && shadow.getLastIntentSenderRequest() == first; tries++) Thread.sleep(10);
		PendingIntent buy = ((RoboIntentSender) shadow.getLastIntentSenderRequest().intentSender).getPendingIntent();
		assertEquals("milk", shadowOf(buy).getSavedIntent().getStringExtra("sku"));

		// The buyer pays: the store's result as Play hands it back.
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem\",\"purchaseToken\":\"t1\",\"developerPayload\":\"sn1\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "sig");
		// The purchase data names gem with developerPayload sn1, the serial passed to the first
		// buy, and it arrives under the same request code 90001.
		activity.onActivityResult(90001, Activity.RESULT_OK, paid);
		// No HTTPS client can be built here, so validation fails and says so through the callback.
		assertNotNull(resultCode(calls(1, 2).get(1)));
	}

	@Test
	public void googlePlayReplaysOwnedPurchasesOnConnect() throws Exception {
		// The owned purchase exists before start, so connecting finds it. Once the callback is set
		// it is reported, and it is reported as failed because validation cannot succeed here.
		IInAppBillingService.Stub.owned.put("{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}", "sig");
		start("GOOG", false);
		NativePayment.setPurchaseResultCallback(1);
		assertNotNull(resultCode(calls(1, 1).get(0)));
	}

	@Test
	public void paymentDisabledAnswersEveryCallWith720() throws Exception {
		// With disablePayment true, all three calls answer -720: the retrieve on failure id 3, the
		// callback as a purchase result, and the buy on id 4.
		start("GOOG", true);
		NativePayment.retrieveCashProducts("{}", 2, 3);
		NativePayment.setPurchaseResultCallback(1);
		NativePayment.purchaseCashProduct("gem", "sn1", 4);

		assertEquals("-720", calls(3, 1).get(0).getString("errorCode"));
		assertEquals("-720", resultCode(calls(1, 1).get(0)));
		assertEquals("-720", calls(4, 1).get(0).getString("errorCode"));

		// After onDestroy, no receiver for PatiPromoPushArrived may still be registered, even
		// though payment was disabled.
		Pati.getInstance().onDestroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("PatiPromoPushArrived")));
	}

	@Test
	public void unknownMarketRefusesTheCallbackAndThenThePurchase() throws Exception {
		// An empty market string makes retrieve fail with -713. Setting the callback also reports
		// -713 and unregisters id 1. A purchase made afterwards, with no callback left, fails on
		// its own id with -712.
		start("", false);
		NativePayment.retrieveCashProducts("{}", 2, 3);
		assertEquals("-713", calls(3, 1).get(0).getString("errorCode"));
		NativePayment.setPurchaseResultCallback(1);
		assertEquals("-713", resultCode(calls(1, 1).get(0)));
		assertTrue(ShadowNativeSupport.unregistered.contains(1));

		NativePayment.purchaseCashProduct("gem", "sn1", 4);
		assertEquals("-712", calls(4, 1).get(0).getString("errorCode"));
	}

	@Test
	public void naverAsksInChunksOfNineAndRemovesInvalidProducts() throws Exception {
		start("NStore", false);
		JSONObject asked = new JSONObject();
		// Ten sold codes are more than one query of nine can hold. All ten must come back, and
		// neither x1 nor x2, whose sku the store does not know.
		for (int i = 0; i < 10; i++) {
			NIAPHelper.products.add("code" + i);
			asked.put("p" + i, new JSONObject().put("productid", "code" + i));
		}
		asked.put("x1", new JSONObject().put("productid", "unsold")).put("x2", new JSONObject().put("productid", "unsold"));
		NativePayment.retrieveCashProducts(asked.toString(), 2, 3);

		JSONObject products = calls(2, 1).get(0);
		assertEquals(10, products.length());
		assertFalse(products.has("x1") || products.has("x2"));

		// "[" is not a JSON object, so the answer is -800 on failure id 6.
		NativePayment.retrieveCashProducts("[", 5, 6);
		assertEquals("-800", calls(6, 1).get(0).getString("errorCode"));
		// An entry with an empty productid is still returned in the success answer.
		NativePayment.retrieveCashProducts("{\"y\":{\"productid\":\"\"}}", 7, 8);
		assertTrue(calls(7, 1).get(0).has("y"));
	}

	@Test
	public void naverPurchaseCancelledThenPaidGoesToValidation() throws Exception {
		start("NStore", false);
		NIAPHelper.products.add("gem");
		NativePayment.setPurchaseResultCallback(1);

		// Id 4 is freed as soon as the store screen starts, since the outcome goes to callback 1.
		// NStore buys use request code 90002.
		NativePayment.purchaseCashProduct("gem", "sn1", 4);
		assertTrue(ShadowNativeSupport.unregistered.contains(4));
		ShadowActivity.IntentForResult payment = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(90002, payment.requestCode);
		// receiveResult hands the result to the activity as the answer to that started intent,
		// which is how the SDK sees the cancel.
		shadowOf(activity).receiveResult(payment.intent, Activity.RESULT_CANCELED, null);
		assertEquals("-709", resultCode(calls(1, 1).get(0)));

		NativePayment.purchaseCashProduct("gem", "sn2", 4);
		payment = shadowOf(activity).getNextStartedActivityForResult();
		// The buyer pays: the store's screen returns the purchase.
		shadowOf(activity).receiveResult(payment.intent, Activity.RESULT_OK,
				new Intent().putExtra("purchase", "{\"paymentSeq\":\"s2\",\"productCode\":\"gem\"}").putExtra("signature", "sig"));
		// The paid purchase reaches validation, which fails here, giving the second failed result
		// on callback 1.
		assertNotNull(resultCode(calls(1, 2).get(1)));
	}

	@Test
	public void tstoreKeepsTidPendingAcrossRestartsUntilValidationRemovesIt() throws Exception {
		start("TStore", false);
		// TStore answers the product query with the id a kept as asked.
		NativePayment.retrieveCashProducts("{\"a\":{\"productid\":\"gem\"}}", 2, 3);
		assertTrue(calls(2, 1).get(0).has("a"));

		NativePayment.setPurchaseResultCallback(1);
		// IapPlugin.paid is empty, so buying with tid0 fails with -2, yet tid0 is kept pending.
		NativePayment.purchaseCashProduct("gem", "tid0", 4);
		assertTrue(ShadowNativeSupport.unregistered.contains(4));
		assertEquals("-2", resultCode(calls(1, 1).get(0)));

		// Marking gem as paid lets the tid1 buy reach validation, which fails, so tid1 stays
		// pending too.
		IapPlugin.paid.add("gem");
		NativePayment.purchaseCashProduct("gem", "tid1", 4);
		assertNotNull(resultCode(calls(1, 2).get(1)));

		// Restart: a new activity and SDK instance replay the tids still pending.
		ReflectionHelpers.setStaticField(IAPTstore.class, "_instance", null);
		start("TStore", false);
		NativePayment.setPurchaseResultCallback(1);
		// Setting the callback on the new instance replays a pending tid, giving the third result.
		assertNotNull(resultCode(calls(1, 3).get(2)));
		// Pending tids are the keys of a JSON object stored under tstorepiapsn in the SDK's shared
		// preferences.
		JSONObject pending = new JSONObject(Pati.getInstance().getSharedPreferences().getString("tstorepiapsn", "{}"));
		assertTrue(pending.has("tid0") && pending.has("tid1"));

		// Validation removes a tid and goes on to the next one still pending.
		IAPTstore.getInstance().removePendingPurchaseSerial("tid0");
		// Removing tid0 makes the SDK go on to tid1, which produces a fourth result.
		calls(1, 4);
		IAPTstore.getInstance().removePendingPurchaseSerial("tid1");
		// Once both are removed, the stored object is empty rather than absent.
		assertEquals("{}", Pati.getInstance().getSharedPreferences().getString("tstorepiapsn", null));
	}
}
