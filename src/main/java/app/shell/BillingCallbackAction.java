package app.shell;

import android.content.Context;
import android.content.SharedPreferences;

import ir.cafebazaar.poolakey.Payment;
import ir.cafebazaar.poolakey.callback.ConnectionCallback;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallationsApi;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * Kind 0 starts idTask and routes its success to kind 1; any other kind wires connection callbacks
 * for a payment.
 */
public final class BillingCallbackAction implements Function1<Object, Unit> {
    public final Object first;
    public final int kind;
    public final Object second;

    public BillingCallbackAction(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // Function1
    public final Unit invoke(Object value) {
        int kind = this.kind;
        Unit unitValue = Unit.INSTANCE;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0: {
                Context context = (Context) first;
                Function0<Unit> onDone = (Function0<Unit>) second;
                FirebaseApp app = FirebaseApp.getInstance();
                TaskSuccessListener resultDispatcher = new TaskSuccessListener(2, new BillingCallbackAction(1, context, onDone));
                Task<String> idTask = app.get(FirebaseInstallationsApi.class).getId();
                // On success the string goes to kind 1; on failure onDone runs through
                // TaskFailureListener, so onDone is reached on both paths.
                idTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, resultDispatcher);
                idTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, new TaskFailureListener(onDone, 1));
                return unitValue;
            }
            case 1: {
                Context context = (Context) first;
                Function0<Unit> onDone = (Function0<Unit>) second;
                String fid = (String) value;
                // latest_fid is written only when fid passes the same check notifyIfAllowed
                // applies; notifyIfAllowed runs either way.
                if (!StringsKt.isBlank(fid)) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("garretec_push", 0);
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
                // Success, failure and disconnect all report back to billingManager.
                connectionCallback.connectionSucceed(new PaymentConnectionCallback(billingManager, payment, 2));
                connectionCallback.connectionFailed(new PaymentConnectionCallback(billingManager, payment, 0));
                connectionCallback.disconnected(new PaymentConnectionCallback(billingManager, payment, 1));
                return unitValue;
            }
        }
    }
}
