package expo.modules.movixnative

import android.content.Context
import android.content.Intent

/**
 * getLaunchIntentForPackage returns null when no launcher activity is declared. In that case, a
 * bare ACTION_MAIN intent for this package is used.
 */
fun launchIntent(context: Context): Intent =
  context.packageManager.getLaunchIntentForPackage(context.packageName)
    ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName)

/** Color de fondo de los íconos de notificación de Movix. */
const val NOTIFICATION_COLOR = 0xFF000000.toInt()
