// Stand-in for React Native's ReactHost (a host program, not rebuilt here): started once, it takes
// the native modules of the app's packages, tracks the activity in the foreground and invalidates
// the modules when destroyed.
package com.facebook.react

import android.app.Activity
import android.content.Context

class ReactHost(
  val context: Context,
  private val packages: List<ReactPackage>,
) {
  var currentActivity: Activity? = null
    private set
  var nativeModules: List<NativeModule> = emptyList()
    private set

  fun start() {
    if (nativeModules.isEmpty()) nativeModules = packages.flatMap { it.createNativeModules(this) }
  }

  fun onHostResume(activity: Activity?) {
    currentActivity = activity
  }

  fun onHostPause(activity: Activity?) {
    if (currentActivity === activity) currentActivity = null
  }

  fun destroy() {
    nativeModules.forEach { it.invalidate() }
    nativeModules = emptyList()
  }
}
