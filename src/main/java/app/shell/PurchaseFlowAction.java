/*
 * Starts the purchase of one product with a payload and reports to the page under the request id.
 * Bazaar's flow is driven wholly by listeners registered through the activity's result registry: a
 * purchase, a cancel or an error. The billing service flow asks for a buy intent and checks it. It
 * then hands the PendingIntent to a Runnable posted to the UI thread, and sends nothing more from
 * this method.
 */
package app.shell;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import ir.cafebazaar.poolakey.Payment;
import ir.cafebazaar.poolakey.request.PurchaseRequest;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Buys one product: kind 0 through Bazaar's purchase flow, kind 1 through Myket's buy intent, which
 * the activity launches on the UI thread.
 */
public final class PurchaseFlowAction implements Function1<Object, Unit> {
    /**
     * Chosen by the caller: 0 selects Bazaar, and every other value the billing service.
     */
    public final int kind;
    public final BillingManager manager;
    public final String payload;
    public final String productId;
    public final String requestId;

    public PurchaseFlowAction(BillingManager billingManager, String productId, String payload, String requestId, int kind) {
        this.kind = kind;
        this.manager = billingManager;
        this.productId = productId;
        this.payload = payload;
        this.requestId = requestId;
    }

    @Override // Function1
    public final Unit invoke(Object store) {
        BillingManager manager = this.manager;
        String requestId = this.requestId;
        switch (this.kind) {
            case 0: {
                PurchaseRequest request = new PurchaseRequest(this.productId, this.payload);
                ((Payment) store).purchaseProduct(manager.getActivity().getActivityResultRegistry(), request, purchase -> {
                    // Failing to start and failing later both go through failureTo, while a cancel
                    // sends "canceled" instead.
                    purchase.failedToBeginFlow(manager.failureTo(requestId));
                    purchase.purchaseSucceed(info -> {
                        // A one-element list, so the page gets the same shape as a purchase
                        // listing.
                        manager.sendResult(requestId, null, CollectionsKt.listOf(manager.purchaseToJson(info)));
                        return Unit.INSTANCE;
                    });
                    purchase.purchaseCanceled(() -> {
                        manager.sendResult(requestId, "canceled", null);
                        return Unit.INSTANCE;
                    });
                    purchase.purchaseFailed(manager.failureTo(requestId));
                    return Unit.INSTANCE;
                });
                return Unit.INSTANCE;
            }
            default: {
                Bundle bundle;
                try {
                    // API version 3 and the "inapp" type, with the payload sent as the purchase's
                    // developer payload.
                    bundle = ((IInAppBillingService) store).getBuyIntent(3, manager.getActivity().getPackageName(), this.productId, "inapp", this.payload);
                } catch (RemoteException e) {
                    throw new IllegalStateException("store-unavailable", e);
                }
                int responseCode = manager.responseCode(bundle);
                // A null bundle gives a null intent here, and responseCode has already been read
                // from it.
                PendingIntent buyIntent = bundle != null ? bundle.getParcelable("BUY_INTENT") : null;
                // A success code without a BUY_INTENT still counts as an error: code 0 with no
                // intent sends errorMessage(0).
                if (responseCode != 0 || buyIntent == null) {
                    manager.sendResult(requestId, manager.errorMessage(responseCode), null);
                    return Unit.INSTANCE;
                }
                // The PendingIntent and the request id go together to PushRegistrationTask, which
                // runs on the UI thread after invoke has returned.
                manager.getActivity().runOnUiThread(new PushRegistrationTask(manager, requestId, buyIntent));
                return Unit.INSTANCE;
            }
        }
    }
}
