package app.shell;

import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.garretec.app.MainActivity;

/**
 * Kind 0 answers a WebView microphone request, kind 1 registers for push whatever the boolean
 * says, and any other kind delivers a file chooser result.
 */
public final class ActivityResultHandler implements ActivityResultCallback<Object> {
    public final MainActivity activity;
    public final int kind;

    public ActivityResultHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // ActivityResultCallback
    public final void onActivityResult(Object result) {
        int kind = this.kind;
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0: {
                boolean granted = ((Boolean) result).booleanValue();
                PermissionRequest permissionRequest = mainActivity.pendingPermissionRequest;
                // Cleared before answering, so one request is granted or denied at most once.
                mainActivity.pendingPermissionRequest = null;
                if (granted) {
                    if (permissionRequest != null) {
                        // Only audio capture is granted, even if more resources were asked for.
                        permissionRequest.grant(new String[]{"android.webkit.resource.AUDIO_CAPTURE"});
                    }
                    return;
                }
                if (permissionRequest != null) {
                    permissionRequest.deny();
                    return;
                }
                return;
            }
            case 1: {
                // Registration runs whether or not the permission was given.
                mainActivity.registerForPushNotifications();
                return;
            }
            default: {
                ActivityResult fileChooserResult = (ActivityResult) result;
                ValueCallback valueCallback = mainActivity.filePathCallback;
                if (valueCallback != null) {
                    valueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(fileChooserResult.getResultCode(), fileChooserResult.getData()));
                }
                // Cleared even when no callback was pending, so the next chooser starts fresh.
                mainActivity.filePathCallback = null;
                return;
            }
        }
    }
}
