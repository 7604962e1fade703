package expo.modules.movixnative

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import expo.modules.core.interfaces.ReactActivityLifecycleListener
import java.lang.ref.WeakReference

/**
 * Asegura que, al abrir la app tocando la notificación,
 * la pantalla bloqueada muestre la oferta por encima del keyguard.
 */
class MovixActivityListener : ReactActivityLifecycleListener {
  /**
   * Held weakly so the listener does not keep a destroyed activity alive.
   */
  private var activityRef: WeakReference<Activity>? = null

  override fun onCreate(
    activity: Activity,
    savedInstanceState: Bundle?,
  ) {
    activityRef = WeakReference(activity)
    // The launch intent is only considered on a fresh start. On recreation, saved state exists and
    // null is passed.
    RideOfferLockScreen.apply(activity, if (savedInstanceState == null) activity.intent else null)
    // Evita repetir la decisión si Android recrea la Activity (p. ej. al rotar).
    activity.intent?.removeExtra(RideOfferLockScreen.SHOW_RIDE_OFFER_EXTRA)
  }

  override fun onNewIntent(intent: Intent): Boolean {
    activityRef?.get()?.let { RideOfferLockScreen.apply(it, intent) }
    return false
  }
}
