/*
 * Handles Firebase data messages by switching on their type field. Ride offers and their
 * cancellation go to RideOfferAlert. Ride and account updates become high-importance notifications
 * built in showInfo. showInfo drops ride updates while the app's process is in the foreground, and
 * drops any update without a title. Messages with a missing or unknown type are ignored, and new
 * tokens are not handled.
 */
package expo.modules.movixnative

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Servicio de Firebase Cloud Messaging para el conductor Movix.
 *
 * Recibe los mensajes de datos de Firebase.
 *
 * Tipos de mensaje:
 * • ride_offer           → muestra la alerta de oferta
 * • ride_offer_cancelled → cierra la alerta activa
 * • ride_info            → novedad del viaje, solo con la app en segundo plano
 * • account_info         → novedad de la cuenta del conductor
 */
class MovixMessagingService : FirebaseMessagingService() {
  override fun onNewToken(token: String) {
    // Sin acción: el token no se maneja aquí.
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data
    when (data["type"]) {
      "ride_offer" -> {
        // A fareEstimate that is missing or not a number reaches showOnce as null.
        RideOfferAlert.showOnce(
          context = applicationContext,
          rideId = data["rideId"],
          fareEstimate = data["fareEstimate"]?.toDoubleOrNull(),
        )
      }
      "ride_offer_cancelled" -> {
        RideOfferAlert.dismiss(applicationContext)
      }
      "ride_info" -> {
        showInfo(
          title = data["title"],
          body = data["body"],
          rideId = data["rideId"],
          onlyInBackground = true,
        )
      }
      "account_info" -> {
        // Account updates always use "account" as the id part and are shown even while the app is
        // in the foreground.
        showInfo(
          title = data["title"],
          body = data["body"],
          rideId = "account",
          onlyInBackground = false,
        )
      }
    }
  }

  private fun showInfo(
    title: String?,
    body: String?,
    rideId: String?,
    onlyInBackground: Boolean,
  ) {
    if (onlyInBackground && isAppInForeground()) return
    // A null or blank title drops the update; a null body is shown as empty text.
    if (title.isNullOrBlank()) return

    try {
      // On API 26 and up, the channel must exist before posting, so it is created on every call;
      // re-creating an existing id does not change its importance.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel =
          NotificationChannel(
            INFO_CHANNEL_ID,
            "Actualizaciones del viaje",
            NotificationManager.IMPORTANCE_HIGH,
          )
        getSystemService(NotificationManager::class.java)
          .createNotificationChannel(channel)
      }

      val contentIntent =
        PendingIntent.getActivity(
          this,
          4203,
          launchIntent(this).apply {
            // These flags replace any flags already on the launch intent, so a tap reaches an
            // activity that is already on top instead of starting a new copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
          },
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

      val notification =
        NotificationCompat.Builder(this, INFO_CHANNEL_ID)
          .setContentTitle(title)
          .setContentText(body.orEmpty())
          .setStyle(NotificationCompat.BigTextStyle().bigText(body.orEmpty()))
          .setSmallIcon(R.drawable.ic_stat_movix)
          .setColor(NOTIFICATION_COLOR)
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setAutoCancel(true)
          .setContentIntent(contentIntent)
          .build()

      // The hash of rideId plus title is masked to 0..4095 and then shifted to 5000..9095. The
      // same ride and title replace one notification, while different ones usually stack; for
      // example, every account update with the same title shares one id.
      val notificationId = ((rideId.orEmpty() + title).hashCode() and 0xFFF) + 5000
      NotificationManagerCompat.from(this).notify(notificationId, notification)
    } catch (_: SecurityException) {
      // Si el usuario bloqueó las notificaciones, no se muestra nada.
    }
  }

  @Suppress("DEPRECATION")
  private fun isAppInForeground(): Boolean {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // A null process list counts as not in the foreground, so ride updates are shown in that case.
    val processes = activityManager.runningAppProcesses ?: return false
    return processes.isNotEmpty() &&
      processes.any {
        it.processName == packageName &&
          it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
      }
  }

  companion object {
    private const val INFO_CHANNEL_ID = "movix_ride_updates"
  }
}
