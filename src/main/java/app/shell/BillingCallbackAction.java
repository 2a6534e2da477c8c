package app.shell;

import android.content.Context;
import android.content.SharedPreferences;

import ir.cafebazaar.poolakey.Payment;
import ir.cafebazaar.poolakey.callback.ConnectionCallback;

import java.util.concurrent.ExecutorService;

/**
 * Kind 0 starts idTask and routes its success to kind 1; any other kind wires connection callbacks
 * for a payment.
 */
public final class BillingCallbackAction implements g3.l_2 {
    public final Object first;
    public final int kind;
    public final Object second;

    public BillingCallbackAction(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // g3.l_2
    public final Object invoke(Object value) {
        int kind = this.kind;
        v2.h_2 unitValue = v2.h_2.a;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0: {
                Context context = (Context) first;
                b.d_2 onDone = (b.d_2) second;
                Void ignored = (Void) value;
                Object sharedState = k2.d_2.m;
                v1.f_2 app = v1.f_2.c();
                app.a();
                b.y_2 resultDispatcher = new b.y_2(2, new BillingCallbackAction(1, context, onDone));
                u1.m_2 idTask = ((k2.d_2) app.d.a(k2.e_2.class)).e();
                // On success the string goes to kind 1; on failure onDone runs through
                // TaskFailureListener, so onDone is reached on both paths.
                idTask.c(u1.i_2.a, resultDispatcher);
                idTask.b(u1.i_2.a, new TaskFailureListener(onDone, 1));
                return unitValue;
            }
            case 1: {
                Context context = (Context) first;
                b.d_2 onDone = (b.d_2) second;
                String fid = (String) value;
                ExecutorService executorService = PushNotifications.executor;
                fid.getClass();
                // latest_fid is written only when fid passes the same check notifyIfAllowed
                // applies; notifyIfAllowed runs either way.
                if (!n3.c_2.I(fid)) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("garretec_push", 0);
                    sharedPreferences.getClass();
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putString("latest_fid", fid);
                    edit.apply();
                }
                PushNotifications.notifyIfAllowed(context, fid, onDone);
                return unitValue;
            }
            default: {
                BillingManager billingManager = (BillingManager) first;
                Payment payment = (Payment) second;
                ConnectionCallback connectionCallback = (ConnectionCallback) value;
                connectionCallback.getClass();
                // Success, failure and disconnect all report back to billingManager.
                connectionCallback.connectionSucceed(new PaymentConnectionCallback(billingManager, payment, 2));
                connectionCallback.connectionFailed(new h2.k_2(1, billingManager));
                connectionCallback.disconnected(new b.w_2(1, billingManager));
                return unitValue;
            }
        }
    }
}
