/*
 * One class serves two unrelated callbacks, picked by which interface method is called. Its three
 * untyped fields mean different things for each. For an activity result they are a reference to
 * the launcher, the BillingManager and the request id. For the Runnable they are the scheduler,
 * the transport context and the event. Each method casts the fields without looking at kind, so an
 * instance must be built with the objects its method expects.
 */
package app.shell;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

/**
 * Kind 0 takes Myket's purchase result for one request; kind 1 is the critical section that stores
 * a scheduled transport event.
 */
public final class TaskCallback implements ActivityResultCallback<Object>, Runnable {
    public final Object first;
    public final int kind;
    public final Object second;
    public final Object third;

    /**
     * kind is stored, but neither method reads it.
     */
    public TaskCallback(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override // ActivityResultCallback
    public final void onActivityResult(Object result) {
        // The launcher is read through a reference cell only when the result arrives, so the cell
        // may be filled after this callback is built.
        Ref.ObjectRef launcherRef = (Ref.ObjectRef) this.first;
        BillingManager manager = (BillingManager) this.second;
        String callbackId = (String) this.third;
        ActivityResult activityResult = (ActivityResult) result;
        // Each purchase registered its own launcher, so it is released once its answer is in.
        ((ActivityResultLauncher) launcherRef.element).unregister();
        Intent data = activityResult.getData();
        // The response code is read from the intent's extras, or from null when the result carries
        // no intent.
        int responseCode = manager.responseCode(data != null ? data.getExtras() : null);
        // Any result code other than RESULT_OK counts as a cancel, whatever the response code
        // says.
        if (activityResult.getResultCode() != Activity.RESULT_OK) {
            manager.sendResult(callbackId, "canceled", null);
        } else if (responseCode != 0 || data == null) {
            manager.sendResult(callbackId, manager.errorMessage(responseCode), null);
        } else {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // A missing purchase data or signature extra reaches parseMyketPurchase as "".
            manager.sendResult(callbackId, null, CollectionsKt.listOf(manager.parseMyketPurchase(json != null ? json : "", signature != null ? signature : "")));
        }
    }

    @Override // Runnable
    public final void run() {
        DefaultScheduler scheduler = (DefaultScheduler) this.first;
        // Both arguments are passed on as given, and this method adds no locking of its own.
        scheduler.store((TransportContext) this.second, (EventInternal) this.third);
    }
}
