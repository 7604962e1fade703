// Stand-in for Expo's ApplicationLifecycleDispatcher (a host program, not rebuilt here): it hands the
// app's creation and configuration changes on to the application lifecycle listeners that the app's
// Expo packages create.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) = listeners(application).forEach { it.onCreate(application) }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) =
    listeners(application).forEach { it.onConfigurationChanged(newConfig) }

  private fun listeners(application: Application) =
    ExpoModulesPackageList.getPackageList().flatMap { it.createApplicationLifecycleListeners(application) }
}
