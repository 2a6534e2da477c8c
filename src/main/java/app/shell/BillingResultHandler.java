/*
 * Lists the user's purchases from a connected store and reports them to the page under one request
 * id. The store arrives as a plain Object and is cast by kind. Bazaar's Payment gets a query whose
 * success and failure listeners are registered, and its answer comes back later through them. Any
 * other kind reads the billing service's Bundle at once. Either way BillingManager.sendResult gets
 * the list with a null error, or an error string with no list.
 */
package app.shell;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import ir.cafebazaar.poolakey.Payment;
import ir.cafebazaar.poolakey.entity.PurchaseInfo;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Kind 9 lists Bazaar's purchased products, kind 10 Myket's purchases, and sends them to the page.
 */
public final class BillingResultHandler implements Function1<Object, Unit> {
    /**
     * Only 9 is matched by the switch, so every other value takes the billing service branch and
     * casts the store accordingly.
     */
    public final int kind;
    public final BillingManager manager;
    public final String requestId;

    public BillingResultHandler(BillingManager billingManager, String requestId, int kind) {
        this.kind = kind;
        this.manager = billingManager;
        this.requestId = requestId;
    }

    @Override // Function1
    public final Unit invoke(Object store) {
        BillingManager manager = this.manager;
        String requestId = this.requestId;
        switch (this.kind) {
            case 9: {
                ((Payment) store).getPurchasedProducts(query -> {
                    query.querySucceed(purchases -> {
                        List<Object> found = new ArrayList<>();
                        for (PurchaseInfo purchase : purchases) {
                            found.add(manager.purchaseToJson(purchase));
                        }
                        manager.sendResult(requestId, null, found);
                        return Unit.INSTANCE;
                    });
                    // Both listeners are registered inside the same builder call, so they are in
                    // place before the query can answer.
                    query.queryFailed(manager.failureTo(requestId));
                    return Unit.INSTANCE;
                });
                return Unit.INSTANCE;
            }
            default: {
                Bundle bundle;
                try {
                    // API version 3, the "inapp" type and a null continuation token, so the
                    // listing starts from the beginning.
                    bundle = ((IInAppBillingService) store).getPurchases(3, manager.getActivity().getPackageName(), "inapp", null);
                } catch (RemoteException e) {
                    // The checked RemoteException is wrapped in an unchecked one so it can leave
                    // invoke, whose Function1 signature declares none.
                    throw new IllegalStateException("store-unavailable", e);
                }
                int responseCode = manager.responseCode(bundle);
                // Any non-zero code counts as an error: its message is sent with a null list, and
                // the purchase lists are not read.
                if (responseCode != 0) {
                    manager.sendResult(requestId, manager.errorMessage(responseCode), null);
                    return Unit.INSTANCE;
                }
                ArrayList<String> data = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                List<Object> found = new ArrayList<>();
                // A missing data list ends the loop at once, so the page gets an empty list rather
                // than an error.
                for (int i = 0; data != null && i < data.size(); i++) {
                    // Signatures are paired with purchases by index; with 3 purchases and 2
                    // signatures, index 2 gets "" as its signature.
                    String signature = signatures != null && i < signatures.size() ? signatures.get(i) : "";
                    found.add(manager.parseMyketPurchase(data.get(i), signature));
                }
                manager.sendResult(requestId, null, found);
                return Unit.INSTANCE;
            }
        }
    }
}
