package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;
import com.garretec.app.MainActivity;

import ir.cafebazaar.poolakey.Payment;
import ir.cafebazaar.poolakey.entity.PurchaseInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private MainActivity activity;
    private JsBridge bridge;
    private final List<JSONObject> results = new ArrayList<>();
    private final Myket myket = new Myket();

    /** Myket's billing service as a test binds it: it owns what the test gives it. */
    static final class Myket extends IInAppBillingService.Stub {
        final ArrayList<String> owned = new ArrayList<>();
        int buyCode;

        public Bundle getPurchases(int version, String packageName, String type, String continuation) {
            Bundle answer = new Bundle();
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
            return answer;
        }

        public int consumePurchase(int version, String packageName, String token) {
            return owned.removeIf(json -> json.contains(token)) ? 0 : 8;
        }

        public Bundle getBuyIntent(int version, String packageName, String sku, String type, String payload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", buyCode);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(null, 0, new Intent(sku), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    }

    @Before
    public void start() {
        Payment.purchases.clear();
        Payment.connectFailure = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
        activity.webView = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                try {
                    results.add(new JSONObject(script.substring(script.indexOf('{'), script.length() - 1)));
                } catch (JSONException e) {
                    throw new AssertionError(script, e);
                }
            }
        };
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("ir.mservices.market.InAppBillingService.BIND").setPackage("ir.mservices.market"),
                new ComponentName("ir.mservices.market", "Billing"), myket);
    }

    /** The result the page got last, once the billing worker and the UI thread are quiet. */
    private String last() throws Exception {
        for (int round = 0; round < 2; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            activity.getBillingManager().getExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject result = results.get(results.size() - 1);
        return result.getString("id") + " " + (result.getBoolean("ok") ? result.optJSONArray("purchases") : result.getString("error"));
    }

    @Test
    public void bazaarListsConsumesAndBuys() throws Exception {
        bridge.purchases("{\"id\":\"1\",\"store\":\"bazaar\"}");
        assertEquals("1 []", last());
        Payment.purchases.add(new PurchaseInfo("o1", "tok-1", "p", "com.garretec.app", 7L, "gems", "{}", "sig"));
        bridge.purchases("{\"id\":\"2\",\"store\":\"bazaar\"}");
        assertEquals("2 [" + activity.getBillingManager().purchaseToJson(Payment.purchases.get(0)) + "]", last());
        bridge.consume("{\"id\":\"3\",\"store\":\"bazaar\",\"token\":\"tok-1\"}");
        assertEquals("3 null", last());
        bridge.consume("{\"id\":\"4\",\"store\":\"bazaar\",\"token\":\"tok-1\"}");
        assertEquals("4 not-owned", last());

        assertTrue(buyFromBazaar(Activity.RESULT_OK).startsWith("5 [{\"store\":\"bazaar\",\"productId\":\"gems\",\"token\":\"tok-9\""));
        assertEquals("5 canceled", buyFromBazaar(Activity.RESULT_CANCELED));
        assertEquals("5 purchase failed: 1", buyFromBazaar(Activity.RESULT_FIRST_USER));
    }

    private String buyFromBazaar(int answer) throws Exception {
        bridge.purchase("{\"id\":\"5\",\"store\":\"bazaar\",\"productId\":\"gems\",\"payload\":\"p\"}");
        Intent flow = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("gems", flow.getStringExtra("productId"));
        shadowOf(activity).receiveResult(flow, answer,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems\",\"purchaseToken\":\"tok-9\"}"));
        return last();
    }

    @Test
    public void bazaarConnectionTroubleAnswersEveryWaitingRequest() throws Exception {
        Payment.connectFailure = new IllegalStateException("no store");
        bridge.purchases("{\"id\":\"a\",\"store\":\"bazaar\"}");
        bridge.purchases("{\"id\":\"b\",\"store\":\"bazaar\"}");
        assertEquals("b connection-failed", last());
        assertEquals("a", results.get(0).getString("id"));

        Payment.connectFailure = null;
        bridge.purchases("{\"id\":\"c\",\"store\":\"bazaar\"}");
        activity.getBillingManager().getConnection().disconnect();
        assertEquals("c disconnected", last());
        bridge.purchases("{\"id\":\"d\",\"store\":\"bazaar\"}");
        bridge.purchases("{\"id\":\"e\",\"store\":\"bazaar\"}");
        assertEquals("e []", last());
        assertEquals("d", results.get(3).getString("id"));
    }

    @Test
    public void myketListsConsumesAndBuysThroughItsService() throws Exception {
        myket.owned.add("{\"productId\":\"gems\",\"purchaseToken\":\"mt-1\"}");
        bridge.purchases("{\"id\":\"1\",\"store\":\"myket\"}");
        assertEquals("1 [" + activity.getBillingManager().parseMyketPurchase(myket.owned.get(0), "") + "]", last());
        bridge.consume("{\"id\":\"2\",\"store\":\"myket\",\"token\":\"mt-1\"}");
        assertEquals("2 null", last());
        bridge.consume("{\"id\":\"3\",\"store\":\"myket\",\"token\":\"mt-1\"}");
        assertEquals("3 not-owned", last());

        bridge.purchase("{\"id\":\"4\",\"store\":\"myket\",\"productId\":\"gems\"}");
        last();
        ShadowActivity.IntentSenderRequest flow = shadowOf(activity).getLastIntentSenderRequest();
        shadowOf(activity).callOnActivityResult(flow.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems\",\"purchaseToken\":\"mt-2\"}").putExtra("INAPP_DATA_SIGNATURE", "s"));
        assertTrue(last().startsWith("4 [{\"store\":\"myket\",\"productId\":\"gems\",\"token\":\"mt-2\""));
        myket.buyCode = 7;
        bridge.purchase("{\"id\":\"5\",\"store\":\"myket\",\"productId\":\"gems\"}");
        assertEquals("5 already-owned", last());
    }

    @Test
    public void missingMyketAnswersEveryQueuedRequest() throws Exception {
        shadowOf(activity.getApplication()).declareActionUnbindable("ir.mservices.market.InAppBillingService.BIND");
        bridge.purchases("{\"id\":\"1\",\"store\":\"myket\"}");
        bridge.consume("{\"id\":\"2\",\"store\":\"myket\",\"token\":\"t\"}");
        assertEquals("2 store-unavailable", last());
        assertEquals("1 store-unavailable", results.get(0).getString("id") + " " + results.get(0).getString("error"));
    }

    @Test
    public void malformedRequestsAreDroppedOrRefused() throws Exception {
        bridge.purchases("not json");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        bridge.purchases("{\"id\":\"1\"}");
        assertEquals("1 no-store", last());
        bridge.consume("{\"id\":\"2\",\"store\":\"bazaar\"}");
        assertEquals("2 token", last());
        bridge.purchase("{\"id\":\"3\",\"store\":\"myket\"}");
        assertEquals("3 product", last());
    }
}
