package app.shell;

public final class TaskFailureListener implements u1.d_2 {
    public final b.d_2 action;
    public final int kind;

    public TaskFailureListener(b.d_2 action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override // u1.d_2
    public final void e(Exception exc) {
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
