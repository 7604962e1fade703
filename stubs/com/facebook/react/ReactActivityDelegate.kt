// Stand-in for React Native's ReactActivityDelegate (a host program, not rebuilt here): it starts the
// app's React host when the activity is created and tells it which activity is in the foreground.
package com.facebook.react

import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(
  private val activity: ReactActivity?,
  open val mainComponentName: String?,
) {
  private val reactHost: ReactHost
    get() = (activity!!.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) = reactHost.start()

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onPause() = reactHost.onHostPause(activity)

  open fun onNewIntent(intent: Intent): Boolean = false
}
