package expo.modules.movixnative

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

/**
 * Servicio en primer plano que mantiene la app "visible" para el sistema operativo
 * mientras el conductor está conectado y recibiendo viajes.
 *
 * Notifica con un texto que cambia según el estado del conductor (conectado, en viaje,
 * etc.). Mientras está conectado ofrece un botón "Desconectarse".
 */
class MovixForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(
    intent: Intent?,
    flags: Int,
    startId: Int,
  ): Int {
    // If emitDisconnectRequested returns true, the service keeps running. If it returns false, the
    // service stops itself. This path never calls startForeground.
    if (intent?.action == ACTION_DISCONNECT) {
      if (!MovixNativeModule.emitDisconnectRequested()) {
        stopSelf()
      }
      return START_NOT_STICKY
    }

    try {
      val text = intent?.getStringExtra(EXTRA_TEXT) ?: DEFAULT_TEXT
      val notification = buildNotification(this, text)
      // Q and later get the location service type. Earlier versions pass 0.
      val foregroundServiceType =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else {
          0
        }
      ServiceCompat.startForeground(
        this,
        NOTIFICATION_ID,
        notification,
        foregroundServiceType,
      )
      // Set only after startForeground succeeds. updateText depends on it to decide whether to
      // post.
      runningFlag = true
    } catch (e: Exception) {
      // A failed restart of an already running service leaves it running. A failure on the first
      // start stops it.
      if (!runningFlag) {
        stopSelf()
      }
    }

    // Not sticky, so after the process is killed the system does not recreate the service with a
    // null intent.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // Cleared so updateText returns false after the service is gone.
    runningFlag = false
    super.onDestroy()
  }

  companion object {
    /**
     * The same ID is used in updateText, so notify replaces the foreground notification instead of
     * adding a second one.
     */
    const val NOTIFICATION_ID = 4201
    const val CHANNEL_ID = "movix_online_status"
    const val EXTRA_TEXT = "text"
    private const val DEFAULT_TEXT = "Estás conectado, buscando viajes"

    const val ACTION_DISCONNECT = "com.allatix.com.DISCONNECT"

    /**
     * Volatile so updateText sees writes made by the service's callbacks from another thread.
     */
    @Volatile
    private var runningFlag = false

    /** Indica si el servicio ya está corriendo. */
    val running: Boolean
      get() = runningFlag

    /** Actualiza el texto de la notificación sin reiniciar el servicio. */
    fun updateText(
      context: Context,
      text: String,
    ): Boolean {
      // Nothing is posted for a stopped service. A false result tells the caller the text was not
      // applied.
      if (!runningFlag) return false

      try {
        NotificationManagerCompat
          .from(context)
          .notify(NOTIFICATION_ID, buildNotification(context, text))
      } catch (_: SecurityException) {
        // Blocked notifications still report true, because the service itself is running.
        return true
      }

      return true
    }

    private fun buildNotification(
      context: Context,
      text: String,
    ): Notification {
      // Recreating a channel with the same ID does not duplicate it, so this runs on every build.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel =
          NotificationChannel(
            CHANNEL_ID,
            "Estado de conexión",
            NotificationManager.IMPORTANCE_LOW,
          )
        context
          .getSystemService(NotificationManager::class.java)
          .createNotificationChannel(channel)
      }

      // Tocar la notificación abre la app.
      val contentIntent =
        PendingIntent.getActivity(
          context,
          0,
          launchIntent(context),
          PendingIntent.FLAG_IMMUTABLE,
        )

      // Botón "Desconectarse" visible solo cuando el conductor está conectado y disponible.
      val disconnectIntent =
        PendingIntent.getService(
          context,
          1,
          Intent(context, MovixForegroundService::class.java).setAction(ACTION_DISCONNECT),
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

      val builder =
        NotificationCompat.Builder(context, CHANNEL_ID)
          .setContentTitle("Movix")
          .setContentText(text)
          .setSmallIcon(R.drawable.ic_stat_movix)
          .setColor(NOTIFICATION_COLOR)
          .setContentIntent(contentIntent)
          .setOngoing(true) // No se puede deslizar para cerrar
          // Sin vibración, sin sonido y sin popup: solo el ícono de Movix en la barra.
          .setPriority(NotificationCompat.PRIORITY_LOW)

      // The Disconnect action is tied to the exact default text. Any other text, such as during a
      // ride, hides it.
      if (text == DEFAULT_TEXT) {
        builder.addAction(0, "Desconectarse", disconnectIntent)
      }

      return builder.build()
    }
  }
}
