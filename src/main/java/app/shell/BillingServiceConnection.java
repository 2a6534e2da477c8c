package app.shell;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Iterator;

public final class BillingServiceConnection implements ServiceConnection {
    public final BillingManager manager;

    public BillingServiceConnection(BillingManager billingManager) {
        this.manager = billingManager;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // getClass() throws NullPointerException on null, so a null name or binder fails here
        // before the service is stored.
        componentName.getClass();
        iBinder.getClass();
        IInAppBillingService asInterface = IInAppBillingService.Stub.asInterface(iBinder);
        BillingManager billingManager = this.manager;
        // The service is stored before the queue is drained.
        billingManager.service = asInterface;
        ArrayList bindQueue = billingManager.bindQueue;
        // Run the callbacks queued while the service was not yet bound
        Iterable pending = w2.d_2.S(bindQueue);
        // The queue is emptied before any callback runs; only pending is iterated.
        bindQueue.clear();
        Iterator it = pending.iterator();
        while (it.hasNext()) {
            g3.l_2 callback = (g3.l_2) ((v2.c_2) it.next()).c;
            asInterface.getClass();
            callback.invoke(asInterface);
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        componentName.getClass();
        // Callers see no service until the next connect.
        this.manager.service = null;
    }
}
