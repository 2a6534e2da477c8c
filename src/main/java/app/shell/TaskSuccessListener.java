/*
 * Adapts a Kotlin function to a Play services task success listener, handing the task's result
 * straight to it.
 */
package app.shell;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

public final class TaskSuccessListener implements OnSuccessListener {
    /**
     * A raw Function1, so the result is passed on unchecked, null included.
     */
    public final Function1 action;
    public final int kind;

    public TaskSuccessListener(int kind, Function1 action) {
        this.kind = kind;
        this.action = action;
    }

    @Override // OnSuccessListener
    public final void onSuccess(Object result) {
        // Both branches make the same call, so every kind value passes the result to action
        // unchanged.
        switch (this.kind) {
            case 0:
                this.action.invoke(result);
                return;
            default:
                this.action.invoke(result);
                return;
        }
    }
}
