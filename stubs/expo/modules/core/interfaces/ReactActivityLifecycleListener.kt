// Stand-in for Expo's activity lifecycle listener interface (a host program, not rebuilt here).
package expo.modules.core.interfaces

import android.app.Activity
import android.content.Intent
import android.os.Bundle

interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

  fun onNewIntent(intent: Intent): Boolean = false
}
