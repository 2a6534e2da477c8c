package app.shell;

import androidx.activity.OnBackPressedCallback;

import com.garretec.app.MainActivity;

public final class BackPressCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackPressCallback(MainActivity mainActivity) {
        super(true);
        this.activity = mainActivity;
    }

    @Override // OnBackPressedCallback
    public final void handleOnBackPressed() {
        // The page answers false when it handled the back press itself.
        this.activity.webView.evaluateJavascript("(function(){return typeof window.onAppBack === 'function' ? window.onAppBack() : true;})()", new BackNavigationCallback(this.activity));
    }
}
