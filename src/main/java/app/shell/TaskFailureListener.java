package app.shell;

import com.google.android.gms.tasks.OnFailureListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TaskFailureListener implements OnFailureListener {
    public final Function0<Unit> action;
    public final int kind;

    public TaskFailureListener(Function0<Unit> action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override // OnFailureListener
    public final void onFailure(Exception exc) {
        switch (this.kind) {
            case 0:
                this.action.invoke();
                return;
            default:
                this.action.invoke();
                return;
        }
    }
}
