package expo.modules.movixnative

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Posts the ride-offer heads-up + full-screen-intent notification and loops the
 * chime at max alarm volume. The notification's channel is silent, so the loop
 * owns the sound.
 */
object RideOfferAlert {
    const val CHANNEL_ID = "movix_ride_offer_alert_v2"
    const val NOTIFICATION_ID = 4202
    private const val OLD_CHANNEL_ID = "movix_ride_offer_alert"
    // Same-offer dedup window: a repeat for the same rideId within this window
    // is ignored.
    private const val DEBOUNCE_MS = 60_000L

    /**
     * Holds only rideIds shown within the last DEBOUNCE_MS, because expired entries are pruned on
     * every call.
     */
    private val lastShownAt = HashMap<String, Long>()

    @Synchronized
    fun showOnce(context: Context, rideId: String?, fareEstimate: Double?) {
        // A null rideId skips deduplication and always shows.
        if (rideId != null) {
            val now = System.currentTimeMillis()
            // Example: shown at t=0, so a repeat at 30 s is ignored and one at 61 s shows again.
            // At exactly 60 000 ms the entry still counts.
            lastShownAt.entries.removeAll { now - it.value > DEBOUNCE_MS }
            if (lastShownAt.containsKey(rideId)) return
            lastShownAt[rideId] = now
        }
        show(context, fareEstimate)
    }

    fun show(context: Context, fareEstimate: Double?) {
        // Loop the chime at max alarm volume; restored when the offer closes.
        OfferSound.start(context)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(NotificationManager::class.java)
                // Channel settings can't be changed once created, so drop the old
                // channel and use a new one with the audio we want.
                manager.deleteNotificationChannel(OLD_CHANNEL_ID)
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Ofertas de viaje",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    enableVibration(true)
                    // Silent channel: the looping chime owns the sound.
                    setSound(null, null)
                }
                manager.createNotificationChannel(channel)
            }

            val intent = launchIntent(context).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(RideOfferLockScreen.SHOW_RIDE_OFFER_EXTRA, true)
            }
            // With a fixed request code, FLAG_UPDATE_CURRENT replaces the extras of any existing
            // pending intent. Mutability must be declared from API 31.
            val pending = PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Example: 350.5 becomes "Tarifa estimada: RD$350.50". format uses the default locale,
            // so the separator may be a comma.
            val fareLine = fareEstimate?.let { "Tarifa estimada: RD\$%.2f".format(it) }
                ?: "Toca para ver el viaje"

            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("Nuevo viaje disponible")
                .setContentText(fareLine)
                .setSmallIcon(R.drawable.ic_stat_movix)
                .setColor(Color.BLACK)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(pending, true)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setTimeoutAfter(15_000)
                .build()

            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)

            // Best-effort: also raise the app explicitly in case the full-screen
            // intent isn't shown.
            OfferOverlayLauncher.bringToFront(context)
        } catch (_: SecurityException) {
            // Ignore if posting the notification isn't permitted.
        }
    }

    fun dismiss(context: Context) {
        // Stops the sound and restores the volume before removing the notification.
        OfferSound.stop(context)
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    fun canUseFullScreenIntent(context: Context): Boolean {
        // Before API 34, full-screen intents need no user grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        return context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    }

    fun openFullScreenIntentSettings(context: Context) {
        // This settings screen exists only from API 34.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        openAppSettings(context, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
    }
}
