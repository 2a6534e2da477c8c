/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications and records refreshed
 * push tokens. onMessageReceived reads the title, body, link, tag, image and up to three actions
 * from the notification payload or the data map. It may download and downsample the image, checks
 * that notifications may be posted, picks or creates a channel, and posts a notification keyed by
 * the tag and a hash. onNewToken stores each non-blank token in shared preferences and, unless
 * push is suppressed or disabled, clears the stored registration and hands the new token to
 * PushNotifications.
 */
package com.garretec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import channels.NotificationChannelUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.NotificationParams;
import com.google.firebase.messaging.RemoteMessage;

import intents.PendingIntents;

import app.shell.SiteOrigins;
import app.shell.PushNotifications;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.io.CloseableKt;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

public final class GarretecMessagingService extends FirebaseMessagingService {
    @Override
    public final void onMessageReceived(RemoteMessage message) {
        String title;
        Bundle bundle = message.bundle;
        // A data-only delivery leaves the notification field null even when the bundle carries
        // notification keys; building it here lets the title and body below come from those keys.
        if (message.notification == null && NotificationParams.isNotification(bundle)) {
            message.notification = new RemoteMessage.Notification(new NotificationParams(bundle));
        }
        RemoteMessage.Notification payload = message.notification;
        // Title fallback order is the payload title, then the data field "title", then the app
        // name, so a posted notification always has a title.
        if (payload == null || (title = payload.getTitle()) == null) {
            title = (String) message.getData().get("title");
            if (title == null) {
                title = getString(R.string.app_name);
            }
        }
        String body = payload != null ? payload.getBody() : null;
        // The body comes from the payload, else from the data field "body"; with neither, the
        // message is dropped and no notification is shown.
        if (body == null) {
            Object obj = message.getData().get("body");
            if (obj == null) {
                return;
            }
            body = (String) obj;
        }
        String url = (String) message.getData().get("url");
        String tag = (String) message.getData().get("tag");
        // The tag prefers the data field "tag", then the bundle's "google.message_id", then
        // "message_id"; it may stay null, and it both names the notification and feeds the id hash
        // below.
        if (tag == null && (tag = bundle.getString("google.message_id")) == null) {
            tag = bundle.getString("message_id");
        }
        String image = (String) message.getData().get("image");
        Bitmap bitmap = null;
        if (image != null) {
            // Resolve the image against the known origins, else accept only an absolute https URL
            Iterator it = SiteOrigins.origins.iterator();
            String imageUrl;
            while (true) {
                if (!it.hasNext()) {
                    imageUrl = null;
                    break;
                }
                // The first origin for which resolveBaseUrl returns non-null wins; if none does,
                // the loop ends with imageUrl null.
                imageUrl = AppUtils.resolveBaseUrl((String) it.next(), image);
                if (imageUrl != null) {
                    break;
                }
            }
            if (imageUrl == null) {
                if (!image.startsWith("https://")) {
                    image = null;
                }
                if (image != null) {
                    imageUrl = image;
                }
            }
            if (imageUrl != null) {
                Object result;
                try {
                    URLConnection openConnection = new URL(imageUrl).openConnection();
                    HttpURLConnection httpURLConnection = (HttpURLConnection) openConnection;
                    // Four-second connect and read limits bound how long message handling waits on
                    // the image host.
                    httpURLConnection.setConnectTimeout(4000);
                    httpURLConnection.setReadTimeout(4000);
                    try {
                        InputStream inputStream = httpURLConnection.getInputStream();
                        byte[] byteArray;
                        try {
                            // The output buffer starts at 8 KB or at the stream's reported
                            // available byte count if larger; the loop then copies 8 KB chunks
                            // until read returns -1.
                            int max = Math.max(8192, inputStream.available());
                            byte[] buffer = new byte[8192];
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(max);
                            for (int read = inputStream.read(buffer); read >= 0; read = inputStream.read(buffer)) {
                                byteArrayOutputStream.write(buffer, 0, read);
                            }
                            byteArray = byteArrayOutputStream.toByteArray();
                        } catch (Throwable failure) {
                            try {
                                throw failure;
                            } catch (Throwable rethrown) {
                                CloseableKt.closeFinally(inputStream, failure);
                                throw rethrown;
                            }
                        }
                        inputStream.close();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode pass only fills in the image dimensions and allocates
                        // no pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
                        // Downsample by powers of two while the width stays at least 1024 px
                        int sampleSize = 1;
                        // Example: a 4000 px wide image gives 4000/2 = 2000 ≥ 1024, so sampleSize
                        // becomes 2; then 4000/4 = 1000 < 1024 stops the loop, decoding at 2000
                        // px. A 1500 px image stays at 1 because 750 < 1024.
                        while (options.outWidth / (sampleSize * 2) >= 1024) {
                            sampleSize *= 2;
                        }
                        BitmapFactory.Options options2 = new BitmapFactory.Options();
                        options2.inSampleSize = sampleSize;
                        // decodeByteArray returns null for bytes it cannot decode, which leaves
                        // bitmap null just as a thrown failure does.
                        result = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options2);
                    } finally {
                        httpURLConnection.disconnect();
                    }
                } catch (Throwable failure) {
                    result = ResultKt.createFailure(failure);
                }
                bitmap = (Bitmap) (result instanceof Result.Failure ? null : result);
            }
        }
        String actionsJson = (String) message.getData().get("actions");
        // This empty list serves both when the actions JSON fails to parse and when no actions
        // field is present.
        Collection defaultActions = CollectionsKt.emptyList();
        Collection actions;
        if (actionsJson != null) {
            Object parsed;
            try {
                JSONArray jSONArray = new JSONArray(actionsJson);
                // Only the first three array entries are examined. An entry that is not an object,
                // or that lacks a non-blank title, is skipped rather than replaced by a later
                // entry, so an array of three empty objects followed by a titled one yields no
                // actions.
                IntRange indices = AppUtils.createUntilRange(0, Math.min(jSONArray.length(), 3));
                ArrayList arrayList = new ArrayList();
                IntIterator indexIterator = indices.iterator();
                while (indexIterator.hasNext()) {
                    JSONObject optJSONObject = jSONArray.optJSONObject(indexIterator.nextInt());
                    Pair action;
                    if (optJSONObject != null) {
                        String label = optJSONObject.optString("title");
                        if (StringsKt.isBlank(label)) {
                            label = null;
                        }
                        // Each action pairs its title, cut to 30 characters, with its "url" field,
                        // which defaults to "/" when absent.
                        action = label != null ? new Pair(StringsKt.take(label, 30), optJSONObject.optString("url", "/")) : null;
                    } else {
                        action = null;
                    }
                    if (action != null) {
                        arrayList.add(action);
                    }
                }
                parsed = arrayList;
            } catch (Throwable failure) {
                parsed = ResultKt.createFailure(failure);
            }
            actions = (List) (parsed instanceof Result.Failure ? defaultActions : parsed);
        } else {
            actions = null;
        }
        if (actions == null) {
            actions = defaultActions;
        }
        String channelId = (String) message.getData().get("channel");
        String channelName = (String) message.getData().get("channelName");
        // Nothing is posted unless all of these hold: the app's notifications are enabled; on API
        // 26+ the default channel is not at importance 0 (none); on API 33+ POST_NOTIFICATIONS is
        // granted; and PushNotifications reports push as enabled.
        if (((NotificationManager) getSystemService(NotificationManager.class)).areNotificationsEnabled()) {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= 26) {
                NotificationChannel defaultChannel = NotificationChannelUtils.getDefaultChannel((NotificationManager) getSystemService(NotificationManager.class));
                if (defaultChannel != null && defaultChannel.getImportance() == 0) {
                    return;
                }
            }
            if (sdkInt < 33 || checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0) {
                if (PushNotifications.isEnabled(this)) {
                    if (sdkInt >= 26) {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NotificationManager.class);
                        // The default channel is created again for every posted message on API
                        // 26+. Re-creating an existing channel id updates its name and description
                        // but keeps the user's settings.
                        NotificationChannelUtils.prepare();
                        NotificationChannel createDefaultChannel = NotificationChannelUtils.createDefaultChannel(getString(R.string.notification_channel_name));
                        createDefaultChannel.setDescription(getString(R.string.notification_channel_description));
                        NotificationChannelUtils.applyChannel(createDefaultChannel);
                        notificationManager.createNotificationChannel(createDefaultChannel);
                    }
                    // Messages fall back to the "game_events" channel unless a usable custom
                    // channel id is given.
                    String channel = "game_events";
                    if (channelId != null) {
                        // A custom id must be non-blank and at most 40 characters, otherwise it is
                        // ignored.
                        if (StringsKt.isBlank(channelId) || channelId.length() > 40) {
                            channelId = null;
                        }
                        if (channelId != null) {
                            if (sdkInt >= 26) {
                                NotificationManager notificationManager2 = (NotificationManager) getSystemService(NotificationManager.class);
                                // On API 26+ an existing channel is reused as is. A missing one is
                                // created only when a non-blank channelName is supplied, cut to 40
                                // characters; otherwise the message stays on "game_events".
                                if (notificationManager2.getNotificationChannel(channelId) == null) {
                                    if (channelName != null) {
                                        if (StringsKt.isBlank(channelName)) {
                                            channelName = null;
                                        }
                                        if (channelName != null) {
                                            String truncated = StringsKt.take(channelName, 40);
                                            NotificationChannelUtils.prepare();
                                            notificationManager2.createNotificationChannel(NotificationChannelUtils.createChannel(channelId, truncated));
                                            channel = channelId;
                                        }
                                    }
                                } else {
                                    channel = channelId;
                                }
                            } else {
                                // Below API 26 the id is accepted as is, though the builder used
                                // there takes no channel.
                                channel = channelId;
                            }
                        }
                    }
                    // The notification id is the hash of the tag, else the url, else the body.
                    // Together with the tag it is passed to notify, so a later message with the
                    // same tag and id replaces this notification instead of stacking.
                    int hashCode = (tag != null ? tag : url != null ? url : body).hashCode();
                    Notification.Builder builder;
                    if (sdkInt >= 26) {
                        builder = NotificationChannelUtils.createBuilder(this, channel);
                    } else {
                        builder = new Notification.Builder(this);
                    }
                    // The content intent is built from the tag, id and link; setAutoCancel
                    // dismisses the notification once it is tapped.
                    builder.setSmallIcon(R.drawable.ic_notification).setColor(getColor(R.color.notification_accent)).setContentTitle(title).setContentText(body).setContentIntent(PendingIntents.createPendingIntent(this, tag, hashCode, url, hashCode)).setAutoCancel(true);
                    // With a bitmap, the image serves as the large icon and as the expanded
                    // picture, with the body as summary; without one, the body is shown in
                    // expandable text style.
                    if (bitmap != null) {
                        builder.setLargeIcon(bitmap);
                        builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(body));
                    } else {
                        builder.setStyle(new Notification.BigTextStyle().bigText(body));
                    }
                    // At most three actions are shown
                    Iterable shownActions;
                    if (3 < actions.size()) {
                        ArrayList firstThree = new ArrayList(3);
                        Iterator actionIterator = actions.iterator();
                        int count = 0;
                        while (actionIterator.hasNext()) {
                            firstThree.add(actionIterator.next());
                            if (++count == 3) {
                                break;
                            }
                        }
                        int size = firstThree.size();
                        if (size != 0) {
                            if (size != 1) {
                                defaultActions = firstThree;
                            } else {
                                defaultActions = CollectionsKt.listOf(firstThree.get(0));
                            }
                        }
                        shownActions = defaultActions;
                    } else {
                        shownActions = CollectionsKt.toList(actions);
                    }
                    int index = 0;
                    for (Object obj2 : shownActions) {
                        int nextIndex = index + 1;
                        if (index < 0) {
                            throw new ArithmeticException("Index overflow has happened.");
                        }
                        Pair action = (Pair) obj2;
                        // Each action gets the number hashCode + 1 + index, which differs from the
                        // content intent's hashCode; for example, id 500 gives 501, 502 and 503.
                        builder.addAction(0, (String) action.getFirst(), PendingIntents.createPendingIntent(this, tag, hashCode, (String) action.getSecond(), hashCode + 1 + index));
                        index = nextIndex;
                    }
                    Notification build = builder.build();
                    ((NotificationManager) getSystemService(NotificationManager.class)).notify(tag, hashCode, build);
                }
            }
        }
    }

    @Override
    public final void onNewToken(String token) {
        // Blank tokens are not stored, but the push checks below still run for them.
        if (!StringsKt.isBlank(token)) {
            // The token is stored under "latest_fid" in the private (mode 0) "garretec_push"
            // preferences; apply writes it asynchronously.
            SharedPreferences sharedPreferences = getSharedPreferences("garretec_push", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("latest_fid", token);
            editor.apply();
        }
        // The stored token is kept even when push is suppressed or disabled; only re-registration
        // is skipped.
        if (PushNotifications.suppressed || !PushNotifications.isEnabled(this)) {
            return;
        }
        // The existing registration is cleared first, then notifyIfAllowed receives the new token
        // with the application context and a null third argument.
        PushNotifications.clearRegistration(this);
        Context applicationContext = getApplicationContext();
        PushNotifications.notifyIfAllowed(applicationContext, token, null);
    }
}
