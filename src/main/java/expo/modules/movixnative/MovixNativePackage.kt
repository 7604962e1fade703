package expo.modules.movixnative

import android.content.Context
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * Package de Expo que registra las extensiones nativas del driver.
 */
class MovixNativePackage : Package {
  /**
   * Each call creates a fresh listener with its own activity reference.
   */
  override fun createReactActivityLifecycleListeners(
    activityContext: Context,
  ): List<ReactActivityLifecycleListener> =
    listOf(MovixActivityListener())
}
