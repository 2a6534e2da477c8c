/*
 * Lets a caller that holds the billing service start a request without waiting for it, because
 * invoke only queues the work.
 */
package app.shell

import com.android.vending.billing.IInAppBillingService

/** Runs a request on the bound Myket service off the UI thread; a throw becomes its error result. */
class BillingServiceTask(
    val manager: BillingManager,
    val block: (IInAppBillingService) -> Unit,
    val callbackId: String
) : (IInAppBillingService) -> Unit {
    override fun invoke(service: IInAppBillingService) {
        // invoke returns as soon as the work is queued; both the block and any failure report run
        // later on the executor's thread.
        manager.executor.execute {
            try {
                block(service)
            } catch (e: Throwable) {
                // Catching Throwable means errors as well as exceptions become the request's
                // failure result.
                manager.sendFailure(callbackId, e)
            }
        }
    }
}
