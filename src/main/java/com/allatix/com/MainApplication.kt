/*
 * Sets up React Native for the app process. The React host is built from the autolinked packages
 * the first time reactHost is read. onCreate sets the release level, then loads React Native, then
 * notifies Expo modules.
 */
package com.allatix.com

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  /**
   * Built once, on the first read of reactHost; every later read returns the same instance.
   */
  private val lazyReactHost: ReactHost by lazy {
    getDefaultReactHost(
          context = applicationContext,
          packageList =
              PackageList(this).packages.apply {
                // Packages that cannot be autolinked yet can be added manually here.
              },
    )
  }

  override val reactHost: ReactHost
    get() = lazyReactHost

  override fun onCreate() {
    super.onCreate()
    // Assigned before loadReactNative is called; "stable" uppercases to "STABLE", and any name
    // valueOf cannot match falls back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    loadReactNative(this)
    // Expo lifecycle listeners are notified only after React Native has been loaded.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Configuration changes reach Expo modules after the base Application has handled them.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
