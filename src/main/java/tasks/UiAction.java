package tasks;

import android.webkit.PermissionRequest;

import app.shell.BillingManager;

import com.garretec.app.MainActivity;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Kind 0 answers the page's permission request (microphone only); kind 2 hands a billing result to
 * the page.
 */
public final class UiAction implements Runnable {
    public final Object first;
    public final int kind;
    public final Object second;

    public UiAction(PermissionRequest request, MainActivity mainActivity) {
        this(0, request, mainActivity);
    }

    public UiAction(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                PermissionRequest request = (PermissionRequest) this.first;
                MainActivity activity = (MainActivity) this.second;
                if (!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    request.deny();
                } else if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") == 0) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    // Answered by ActivityResultHandler kind 0 once the user has chosen.
                    activity.pendingPermissionRequest = request;
                    activity.microphoneLauncher.launch("android.permission.RECORD_AUDIO");
                }
                return;
            }
            default: {
                BillingManager manager = (BillingManager) this.first;
                JSONObject message = (JSONObject) this.second;
                manager.getActivity().webView.evaluateJavascript("window.onAppBillingResult && window.onAppBillingResult(" + message + ")", null);
                return;
            }
        }
    }
}
