/*
 * Carries one string message from a bridge call to code that needs the activity, run later as a
 * Runnable. Sharing and review parse the message as JSON and turn it into an intent. Consume,
 * purchase and listing pass the raw message unparsed to the billing manager's dispatchMessage,
 * with a BillingPurchaseHandler whose number selects the operation. Malformed JSON stops a share.
 * A review with malformed JSON falls back to the store the app was installed from.
 */
package app.shell;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.garretec.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a bridge call that carries a message: 0 share, 1 consume, 2 purchase, 3 open the store's
 * review page, any other kind list the purchases.
 */
public final class JsStringAction implements Runnable {
    public final JsBridge bridge;
    public final int kind;
    public final String message;

    public JsStringAction(JsBridge jsBridge, String message, int kind) {
        this.bridge = jsBridge;
        this.message = message;
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity activity = this.bridge.activity;
        switch (this.kind) {
            case 0: {
                JSONObject share = parse(this.message);
                // A message that is not a JSON object shares nothing and reports nothing back.
                if (share == null) {
                    return;
                }
                // The text and the url go together, one per line, leaving out whichever is empty.
                String text = (share.optString("text") + "\n" + share.optString("url")).trim();
                // With an empty text the joined string is a newline and then the url, which trim
                // cuts down to the url alone.
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
                // A missing title falls back to null, so the chooser gets no title of its own.
                activity.startActivity(Intent.createChooser(send, share.optString("title", null)));
                return;
            }
            case 1:
                // The handler's number is not this class's kind: consume and purchase pass 1 and
                // 2, while listing, the default, passes 0.
                activity.getBillingManager().dispatchMessage(this.message, new BillingPurchaseHandler(activity.getBillingManager(), 1));
                return;
            case 2:
                activity.getBillingManager().dispatchMessage(this.message, new BillingPurchaseHandler(activity.getBillingManager(), 2));
                return;
            case 3: {
                JSONObject review = parse(this.message);
                // Both an unparseable message and a missing "store" key give "", since optString
                // returns "" for a missing key.
                String store = review != null ? review.optString("store") : "";
                if (store.isEmpty()) {
                    // getInstallerSource returns "" for any installer other than the two stores,
                    // and that case opens nothing at the return below.
                    store = activity.getInstallerSource();
                }
                String packageName = activity.getPackageName();
                Intent intent;
                if (store.equals("bazaar")) {
                    // Bazaar's page is opened with ACTION_EDIT and Myket's comment page with
                    // ACTION_VIEW; setPackage limits each intent to that store's app.
                    intent = new Intent(Intent.ACTION_EDIT, Uri.parse("bazaar://details?id=" + packageName)).setPackage("com.farsitel.bazaar");
                } else if (store.equals("myket")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("myket://comment?id=" + packageName)).setPackage("ir.mservices.market");
                } else {
                    return;
                }
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // The store app is not installed; there is nothing to open.
                }
                return;
            }
            default:
                activity.getBillingManager().dispatchMessage(this.message, new BillingPurchaseHandler(activity.getBillingManager(), 0));
                return;
        }
    }

    /**
     * Returns null instead of throwing, so each caller decides what a malformed message means.
     */
    private static JSONObject parse(String message) {
        try {
            return new JSONObject(message);
        } catch (JSONException e) {
            return null;
        }
    }
}
