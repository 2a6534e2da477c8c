/*
 * Settles every request that was waiting for Bazaar's payment to connect. The manager's connect
 * queue holds pairs of a request id and the work to run once connected. One instance, fixed to one
 * kind, serves as either the no-argument or the Throwable callback, and both forms drain the queue
 * the same way. Failure kinds answer each id with an error, while the success kind runs each work
 * item with the payment.
 */
package app.shell;

import ir.cafebazaar.poolakey.Payment;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Kind 0 reports a failed connection and kind 1 a lost one to every queued request; kind 2 (the
 * connection succeeded) runs the queued requests with the payment.
 */
public final class PaymentConnectionCallback implements Function0<Unit>, Function1<Throwable, Unit> {
    public final int kind;
    public final BillingManager manager;
    public final Payment payment;

    /**
     * payment is read only in the success branch.
     */
    public PaymentConnectionCallback(BillingManager billingManager, Payment payment, int kind) {
        this.kind = kind;
        this.manager = billingManager;
        this.payment = payment;
    }

    @Override // Function0: disconnected, or connection succeeded
    public final Unit invoke() {
        // The throwable is never read, so both callback forms act by kind alone.
        return invoke(null);
    }

    @Override // Function1: connection failed
    public final Unit invoke(Throwable failure) {
        List<Pair<String, Function1<Payment, Unit>>> queue = this.manager.getConnectQueue();
        // The queue is emptied before anything runs, so a request that queues again starts afresh.
        List<Pair<String, Function1<Payment, Unit>>> pending = CollectionsKt.toList(queue);
        queue.clear();
        for (Pair<String, Function1<Payment, Unit>> request : pending) {
            switch (this.kind) {
                case 0:
                    // Only the id is used; the queued work is dropped without running.
                    this.manager.sendResult(request.getFirst(), "connection-failed", null);
                    break;
                case 1:
                    this.manager.sendResult(request.getFirst(), "disconnected", null);
                    break;
                default:
                    // Queued work runs in the order it was queued, and the default covers kind 2
                    // and any other value.
                    request.getSecond().invoke(this.payment);
                    break;
            }
        }
        return Unit.INSTANCE;
    }
}
