// Stand-in for React Native's application entry point (a host program, not rebuilt here): no native
// library is loaded on the JVM; it keeps the release level that React Native was loaded with.
package com.facebook.react

import android.content.Context
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  var loadedReleaseLevel: ReleaseLevel? = null
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loadedReleaseLevel = DefaultNewArchitectureEntryPoint.releaseLevel
  }
}
