package expo.modules.movixnative

import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * Permiso "mostrar sobre otras apps" (SYSTEM_ALERT_WINDOW): con él, la app puede
 * ponerse al frente cuando llega una oferta, aunque el full-screen intent no se muestre.
 */
object OfferOverlayLauncher {
    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun openOverlaySettings(context: Context) = openAppSettings(context, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)

    /** Best effort: without the grant, starting an activity from the background is not allowed. */
    fun bringToFront(context: Context) {
        if (!canDrawOverlays(context)) return
        val intent = launchIntent(context).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(RideOfferLockScreen.SHOW_RIDE_OFFER_EXTRA, true)
        }
        try {
            context.startActivity(intent)
        } catch (_: Exception) {}
    }
}
