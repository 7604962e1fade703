// Stand-in for expo-splash-screen's SplashScreenManager (a host program, not rebuilt here): it keeps
// the activity that the splash screen is registered on.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
  var registeredOn: WeakReference<Activity>? = null
    private set

  fun registerOnActivity(activity: Activity) {
    registeredOn = WeakReference(activity)
  }
}
