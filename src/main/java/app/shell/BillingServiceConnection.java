package app.shell;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class BillingServiceConnection implements ServiceConnection {
    public final BillingManager manager;

    public BillingServiceConnection(BillingManager billingManager) {
        this.manager = billingManager;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        IInAppBillingService asInterface = IInAppBillingService.Stub.asInterface(iBinder);
        BillingManager billingManager = this.manager;
        // The service is stored before the queue is drained.
        billingManager.service = asInterface;
        List bindQueue = billingManager.getBindQueue();
        // Run the callbacks queued while the service was not yet bound
        Iterable pending = CollectionsKt.toList(bindQueue);
        // The queue is emptied before any callback runs; only pending is iterated.
        bindQueue.clear();
        Iterator it = pending.iterator();
        while (it.hasNext()) {
            Function1 callback = (Function1) ((Pair) it.next()).getSecond();
            callback.invoke(asInterface);
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        // Callers see no service until the next connect.
        this.manager.service = null;
    }
}
