package app.shell;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import channels.NotificationChannelUtils;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public abstract class PushNotifications {
    /**
     * One worker thread, so queued tasks run one at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile so a change made on one thread is seen by the others.
     */
    public static volatile boolean suppressed;

    public static void clearRegistration(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("garretec_push", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("registered_fid");
        edit.remove("registered_session");
        edit.apply();
    }

    public static boolean isEnabled(Context context) {
        // Push is on by default until setEnabled(false) stores otherwise.
        return context.getSharedPreferences("garretec_push", 0).getBoolean("enabled", true);
    }

    public static String getLatestFid(Context context) {
        String fid = context.getSharedPreferences("garretec_push", 0).getString("latest_fid", "");
        if (fid == null) {
            return "";
        }
        return fid;
    }

    public static void notifyIfAllowed(Context context, String fid, Function0<Unit> onDone) {
        // Posts only when fid passes the check, push is enabled, not suppressed, the checker
        // allows it, the channel is not blocked (importance 0), and on API 33+ POST_NOTIFICATIONS
        // is granted.
        if (!StringsKt.isBlank(fid) && isEnabled(context) && !suppressed) {
            NotificationManager notificationChecker = context.getSystemService(NotificationManager.class);
            if (notificationChecker.areNotificationsEnabled()) {
                int sdk = Build.VERSION.SDK_INT;
                NotificationChannel channel = sdk < 26 ? null : NotificationChannelUtils.getDefaultChannel(context.getSystemService(NotificationManager.class));
                if ((channel == null || channel.getImportance() != 0) && (sdk < 33 || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0)) {
                    mainHandler.post(new PushRegistrationTask(context, onDone, fid, 0));
                    return;
                }
            }
        }
        // A rejected request still runs onDone, so the caller gets a completion.
        if (onDone != null) {
            onDone.invoke();
        }
    }

    public static void setEnabled(Context context, boolean enabled) {
        // While suppressed, enabling is ignored and the flag stays set; disabling always applies
        // and clears suppressed.
        if (!enabled || !suppressed) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("garretec_push", 0);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("enabled", enabled);
            edit.apply();
            if (!enabled) {
                // Turning push off also forgets the stored registration and removes notifications
                // already shown.
                clearRegistration(context);
                context.getSystemService(NotificationManager.class).cancelAll();
            }
            suppressed = false;
        }
    }

    public static String sha256Hex(String value) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = value.getBytes(Charsets.UTF_8);
            byte[] digest = messageDigest.digest(bytes);
            return ArraysKt.joinToString(digest, "", "", "", -1, "", b -> String.format("%02x", b));
        } catch (Throwable th) {
            // Written as a throw so the compiler treats this path as ending; sneakyThrow itself
            // never returns.
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable, checked or not, leaves unchanged.
        throw (T) thrown;
    }
}
