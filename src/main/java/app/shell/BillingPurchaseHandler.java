package app.shell;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.text.StringsKt;

/**
 * All three kinds send "bazaar" to runWithBazaar and every other store name to
 * runWithBillingService.
 */
public final class BillingPurchaseHandler implements Function3<Object, Object, Object, Unit> {

    public final int kind;

    public final BillingManager manager;

    public BillingPurchaseHandler(BillingManager billingManager, int kind) {
        this.kind = kind;
        this.manager = billingManager;
    }

    @Override // Function3
    public final Unit invoke(Object requestIdValue, Object storeValue, Object paramsValue) {
        int kind = this.kind;
        Unit unitValue = Unit.INSTANCE;
        String store = (String) storeValue;
        JSONObject params = (JSONObject) paramsValue;
        switch (kind) {
            case 0: {
                String requestId = (String) requestIdValue;
                // The match is exact and case-sensitive; any other value takes the billing service
                // path.
                if (store.equals("bazaar")) {
                    BillingManager billingManager = this.manager;
                    billingManager.connectAndRun(requestId, new BillingResultHandler(billingManager, requestId, 9));
                } else {
                    BillingManager billingManager = this.manager;
                    billingManager.callWhenBound(requestId, new BillingResultHandler(billingManager, requestId, 10));
                }
                return unitValue;
            }
            case 1: {
                String requestId = (String) requestIdValue;
                // optString returns "" for a missing key, so an absent token and an empty one are
                // handled alike.
                String optString = params.optString("token");
                String token = StringsKt.isBlank(optString) ? null : optString;
                if (token == null) {
                    // Sends an error result for "token" without touching either store.
                    this.manager.sendResult(requestId, "token", null);
                } else if (store.equals("bazaar")) {
                    BillingManager billingManager = this.manager;
                    // This argument order picks a different ConsumePurchaseAction constructor than
                    // the call below; swapping token and billingManager changes which one runs.
                    billingManager.connectAndRun(requestId, new ConsumePurchaseAction(token, billingManager, requestId));
                } else {
                    BillingManager billingManager = this.manager;
                    billingManager.callWhenBound(requestId, new ConsumePurchaseAction(billingManager, token, requestId));
                }
                return unitValue;
            }
            default: {
                String requestId = (String) requestIdValue;
                String optString = params.optString("productId");
                // A missing productId becomes "" and goes through the same check as the token; a
                // failing value reports "product".
                String productId = StringsKt.isBlank(optString) ? null : optString;
                if (productId == null) {
                    this.manager.sendResult(requestId, "product", null);
                } else {
                    // payload is optional and becomes "" when absent.
                    String payload = params.optString("payload");
                    if (store.equals("bazaar")) {
                        BillingManager billingManager = this.manager;
                        billingManager.connectAndRun(requestId, new PurchaseFlowAction(billingManager, productId, payload, requestId, 0));
                    } else {
                        BillingManager billingManager = this.manager;
                        billingManager.callWhenBound(requestId, new PurchaseFlowAction(billingManager, productId, payload, requestId, 1));
                    }
                }
                return unitValue;
            }
        }
    }
}
