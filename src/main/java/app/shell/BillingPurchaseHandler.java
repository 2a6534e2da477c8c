package app.shell;

import org.json.JSONObject;

/**
 * All three kinds send "bazaar" to runWithBazaar and every other store name to
 * runWithBillingService.
 */
public final class BillingPurchaseHandler implements g3.q_2 {

    public final int kind;

    public final BillingManager manager;

    public BillingPurchaseHandler(BillingManager billingManager, int kind) {
        this.kind = kind;
        this.manager = billingManager;
    }

    @Override // g3.q_2
    public final Object b(Object requestIdValue, Object storeValue, Object paramsValue) {
        int kind = this.kind;
        v2.h_2 unitValue = v2.h_2.a;
        String store = (String) storeValue;
        JSONObject params = (JSONObject) paramsValue;
        switch (kind) {
            case 0: {
                String requestId = (String) requestIdValue;
                store.getClass();
                params.getClass();
                // The match is exact and case-sensitive; any other value takes the billing service
                // path.
                if (store.equals("bazaar")) {
                    BillingManager billingManager = this.manager;
                    billingManager.runWithBazaar(requestId, new BillingResultHandler(billingManager, requestId, 9));
                } else {
                    BillingManager billingManager = this.manager;
                    billingManager.runWithBillingService(requestId, new BillingResultHandler(billingManager, requestId, 10));
                }
                return unitValue;
            }
            case 1: {
                String requestId = (String) requestIdValue;
                store.getClass();
                params.getClass();
                // optString returns "" for a missing key, so an absent token and an empty one are
                // handled alike.
                String optString = params.optString("token");
                optString.getClass();
                String token = n3.c_2.I(optString) ? null : optString;
                if (token == null) {
                    // Sends an error result for "token" without touching either store.
                    BillingManager.sendResult(this.manager, requestId, "token", null, 4);
                } else if (store.equals("bazaar")) {
                    BillingManager billingManager = this.manager;
                    // This argument order picks a different ConsumePurchaseAction constructor than
                    // the call below; swapping token and billingManager changes which one runs.
                    billingManager.runWithBazaar(requestId, new ConsumePurchaseAction(token, billingManager, requestId));
                } else {
                    BillingManager billingManager = this.manager;
                    billingManager.runWithBillingService(requestId, new ConsumePurchaseAction(billingManager, token, requestId));
                }
                return unitValue;
            }
            default: {
                String requestId = (String) requestIdValue;
                store.getClass();
                params.getClass();
                String optString = params.optString("productId");
                optString.getClass();
                // A missing productId becomes "" and goes through the same check as the token; a
                // failing value reports "product".
                String productId = n3.c_2.I(optString) ? null : optString;
                if (productId == null) {
                    BillingManager.sendResult(this.manager, requestId, "product", null, 4);
                } else {
                    // payload is optional and becomes "" when absent.
                    String payload = params.optString("payload");
                    if (store.equals("bazaar")) {
                        BillingManager billingManager = this.manager;
                        billingManager.runWithBazaar(requestId, new PurchaseFlowAction(billingManager, productId, payload, requestId, 0));
                    } else {
                        BillingManager billingManager = this.manager;
                        billingManager.runWithBillingService(requestId, new PurchaseFlowAction(billingManager, productId, payload, requestId, 1));
                    }
                }
                return unitValue;
            }
        }
    }
}
