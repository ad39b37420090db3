/*
 * Shows the user a tunnel session's approaching and passed end on one low-importance notification
 * channel. startExpirationProgress stores the deadline and posts a self-rescheduling Runnable on a
 * main-thread Handler. Each minute that Runnable checks the time left: above one hour it does
 * nothing, within the last hour it posts the nearing-expiry notification, and once the deadline
 * passes it cancels that notification. postSessionExpired clears the nearing notification and
 * posts a separate expired one. Both notifications open the settings deep link through an
 * immutable PendingIntent, and expirationTime, nearingLogged and updateRunnable are shared between
 * start, stop and the Runnable.
 */
package com.torvorix.mobile.servicetunnel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import timber.log.Timber;

public class BNNNotificationManager {
    /**
     * The two IDs let the expired notice stand alongside or after the nearing one, and
     * cancelNotification removes only the nearing ID.
     */
    private static final int NEARING_NOTIFICATION_ID = 1001;
    private static final int EXPIRED_NOTIFICATION_ID = 1002;
    /**
     * Bound to the main looper, so the update Runnable runs on the main thread no matter which
     * thread called startExpirationProgress.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NotificationManager notificationManager;
    private final Context context;
    private long expirationTime;
    private static final String CHANNEL_ID = "tunnel_expiration_channel";
    private static final String CHANNEL_NAME = "Tunnel Expiration";
    private Runnable updateRunnable;
    /**
     * Keeps the nearing-expiry log line to one write per startExpirationProgress call.
     */
    private boolean nearingLogged;

    public BNNNotificationManager(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26 on; earlier versions post notifications without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Notifications for tunnel expiration");
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void startExpirationProgress(long expirationTimeMillis) {
        this.expirationTime = expirationTimeMillis;
        this.nearingLogged = false;
        // Removes any earlier Runnable and clears the nearing notification so only one update loop
        // runs. It does not touch the two fields set just above.
        stopExpirationProgress();
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                updateNotification();
                // Reschedules every 60 s until the deadline. Example: with 90 minutes left, the
                // runs in the first 30 minutes return early, and from about 60 minutes left each
                // run re-posts the notification.
                if (System.currentTimeMillis() < expirationTime) {
                    handler.postDelayed(this, 60_000);
                } else {
                    // The loop stops rescheduling here, and the nearing notification is removed.
                    cancelNotification();
                }
            }
        };
        // Posted with no delay, so the first check happens at once rather than a minute later.
        handler.post(updateRunnable);
    }

    public void stopExpirationProgress() {
        if (updateRunnable != null) {
            handler.removeCallbacks(updateRunnable);
            updateRunnable = null;
        }
        cancelNotification();
    }

    private void updateNotification() {
        long currentTime = System.currentTimeMillis();
        long timeLeftMillis = expirationTime - currentTime;
        
        // A deadline at or before now means the session has already ended, so no nearing notice is
        // shown.
        if (timeLeftMillis <= 0) {
            cancelNotification();
            return;
        }
        // Warn 1h ahead; the log line is written once per session.
        if (timeLeftMillis > 3_600_000L) {
            return;
        }
        if (!nearingLogged) {
            nearingLogged = true;
            Timber.tag("BNNNotificationManager").i("Session nearing expiry (1h) — expires at %d", expirationTime);
        }

        long minutesLeft = timeLeftMillis / 60000;
        String contentText = "Your VPN session is expiring soon." +
                " Tap Renew Session in settings to renew your session.";

        // Reposting under the same ID each minute replaces the notification in place instead of
        // stacking copies.
        postNearingExpiry(contentText);
    }

    /** Posts the "nearing expiry" notification with the given text. */
    public void postNearingExpiry(String text) {
        // From API 26 on, a notification must name a channel to be shown, so the channel-aware
        // builder is chosen there.
        Notification.Builder builder =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Notification.Builder(context, CHANNEL_ID)
                        : new Notification.Builder(context);

        // Auto-cancel dismisses the notification once the user taps it and the settings link
        // opens.
        builder.setContentTitle("Banyan Security")
                .setContentText(text)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentIntent(deepLinkIntent("banyan://settings"))
                .setAutoCancel(true);

        notificationManager.notify(NEARING_NOTIFICATION_ID, builder.build());
    }

    /**
     * Post the "session expired" notification with deep-link. Cancels any
     * pending "nearing expiry" notification first. On Android 13+ the post
     * is skipped when notifications are disabled.
     */
    public void postSessionExpired() {
        cancelNotification();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !notificationManager.areNotificationsEnabled()) {
            Timber.tag("BNNNotificationManager").i("notifications disabled by user — skipping session-expired");
            return;
        }

        Notification.Builder builder =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Notification.Builder(context, CHANNEL_ID)
                        : new Notification.Builder(context);

        builder.setContentTitle("Banyan session expired")
                .setContentText("Your session has expired. Tap to renew your session.")
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentIntent(deepLinkIntent("banyan://settings"))
                .setAutoCancel(true);

        // Posted under EXPIRED_NOTIFICATION_ID, so the cancel at the end of the update loop leaves
        // it in place.
        notificationManager.notify(EXPIRED_NOTIFICATION_ID, builder.build());
    }

    private PendingIntent deepLinkIntent(String uri) {
        // NEW_TASK is needed to start an activity from a non-activity Context. CLEAR_TOP clears
        // any activities above an existing instance of the target.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android 12 and later require a mutability flag. FLAG_UPDATE_CURRENT refreshes a matching
        // existing PendingIntent instead of keeping the old one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code comes from the URI's hash, and both notifications use the same URI, so
        // they map to the same PendingIntent.
        return PendingIntent.getActivity(context, uri.hashCode(), intent, flags);
    }

    private void cancelNotification() {
        notificationManager.cancel(NEARING_NOTIFICATION_ID);
    }
}
