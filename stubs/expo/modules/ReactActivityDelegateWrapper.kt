// Stand-in for Expo's ReactActivityDelegateWrapper (a host program, not rebuilt here): it runs the
// wrapped delegate and hands onCreate and onNewIntent on to the activity lifecycle listeners that
// the app's Expo packages create.
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  private val listeners =
    ExpoModulesPackageList.getPackageList().flatMap { it.createReactActivityLifecycleListeners(activity) }

  override val mainComponentName: String?
    get() = delegate.mainComponentName

  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
    listeners.forEach { it.onCreate(activity, savedInstanceState) }
  }

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onNewIntent(intent: Intent): Boolean {
    val handled = listeners.map { it.onNewIntent(intent) }.any { it }
    return delegate.onNewIntent(intent) || handled
  }
}
