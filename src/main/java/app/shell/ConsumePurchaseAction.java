/*
 * Consumes one purchase token on a connected store and reports the outcome to the page under the
 * request id. Which store is expected is fixed at construction, and invoke casts the store object
 * to match it. Success always sends a null error and null data. Bazaar answers later through
 * listeners. The billing service answers at once with a response code.
 */
package app.shell;

import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import ir.cafebazaar.poolakey.Payment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Consumes one purchase: kind 0 (token first) through Bazaar's payment, kind 1 (manager first)
 * through Myket's billing service.
 */
public final class ConsumePurchaseAction implements Function1<Object, Unit> {
    public final int kind;
    public final BillingManager manager;
    public final String requestId;
    public final String token;

    /**
     * The two public constructors take the same three values in a different order, so swapping the
     * first two arguments at a call site picks the other store.
     */
    public ConsumePurchaseAction(String token, BillingManager billingManager, String requestId) {
        this(billingManager, token, requestId, 0);
    }

    public ConsumePurchaseAction(BillingManager billingManager, String token, String requestId) {
        this(billingManager, token, requestId, 1);
    }

    /**
     * Private, so kind is only ever 0 or 1.
     */
    private ConsumePurchaseAction(BillingManager billingManager, String token, String requestId, int kind) {
        this.kind = kind;
        this.manager = billingManager;
        this.token = token;
        this.requestId = requestId;
    }

    @Override // Function1
    public final Unit invoke(Object store) {
        BillingManager manager = this.manager;
        String requestId = this.requestId;
        switch (this.kind) {
            case 0: {
                ((Payment) store).consumeProduct(this.token, consume -> {
                    consume.consumeSucceed(() -> {
                        manager.sendResult(requestId, null, null);
                        return Unit.INSTANCE;
                    });
                    // failureTo builds the failure listener for this request id; success sends no
                    // data, only the absence of an error.
                    consume.consumeFailed(manager.failureTo(requestId));
                    return Unit.INSTANCE;
                });
                return Unit.INSTANCE;
            }
            default: {
                int responseCode;
                try {
                    // API version 3 with the app's own package; this call returns a bare response
                    // code instead of a Bundle.
                    responseCode = ((IInAppBillingService) store).consumePurchase(3, manager.getActivity().getPackageName(), this.token);
                } catch (RemoteException e) {
                    // Wrapped in an unchecked exception so it can leave invoke, whose Function1
                    // signature declares none.
                    throw new IllegalStateException("store-unavailable", e);
                }
                // Code 0 is success and sends a null error; any other code is turned into a
                // message by errorMessage.
                manager.sendResult(requestId, responseCode == 0 ? null : manager.errorMessage(responseCode), null);
                return Unit.INSTANCE;
            }
        }
    }
}
