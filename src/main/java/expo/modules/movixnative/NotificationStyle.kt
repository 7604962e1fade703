package expo.modules.movixnative

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * getLaunchIntentForPackage returns null when no launcher activity is declared. In that case, a
 * bare ACTION_MAIN intent for this package is used.
 */
fun launchIntent(context: Context): Intent =
  context.packageManager.getLaunchIntentForPackage(context.packageName)
    ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName)

/** Opens this app's page of an Android settings screen; ignored if no activity handles the action. */
fun openAppSettings(context: Context, action: String) {
  val intent = Intent(action).apply {
    data = Uri.parse("package:${context.packageName}")
    flags = Intent.FLAG_ACTIVITY_NEW_TASK
  }
  try {
    context.startActivity(intent)
  } catch (_: Exception) {}
}

/** Color de fondo de los íconos de notificación de Movix. */
const val NOTIFICATION_COLOR = 0xFF000000.toInt()
