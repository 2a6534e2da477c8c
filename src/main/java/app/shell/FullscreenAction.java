/*
 * Captures a fullscreen request from the bridge so that the activity's setFullscreen can run
 * later, on whatever thread this Runnable is posted to.
 */
package app.shell;

/**
 * Kind 0 (the only one) applies the page's fullscreen request to the activity.
 */
public final class FullscreenAction implements Runnable {
    public final boolean active;
    public final JsBridge bridge;
    public final int kind;
    public final String mode;

    public FullscreenAction(int kind, JsBridge jsBridge, String mode, boolean active) {
        this.kind = kind;
        this.bridge = jsBridge;
        this.mode = mode;
        this.active = active;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The switch has only a default branch, so every kind value applies the request.
        switch (this.kind) {
            default:
                // mode only matters when active is true; setFullscreen ignores it otherwise.
                this.bridge.activity.setFullscreen(this.active, this.mode);
                return;
        }
    }
}
