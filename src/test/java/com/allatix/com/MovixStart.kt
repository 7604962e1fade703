/*
 * Runs the app under Robolectric as the launcher starts it. Prints the SDK level, the application
 * and activity classes, the React Native release level and main component, whether the activity is
 * resumed, and two permission answers from the native module.
 */
package com.allatix.com

import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: runs the app under Robolectric as the launcher starts it and prints what started. */
@RunWith(RobolectricTestRunner::class)
class MovixStart {
  @Test
  fun start() {
    val activity = startApp().get()
    println("Movix started under Robolectric, Android SDK ${Build.VERSION.SDK_INT}")
    println("application: ${activity.application.javaClass.name}, React Native loaded at ${ReactNativeApplicationEntryPoint.loadedReleaseLevel}")
    // "resumed" is true only when the Expo host's current activity is this same instance.
    println("activity: ${activity.javaClass.name}, component \"${activity.reactActivityDelegate.mainComponentName}\", resumed: ${activity === expoHost().currentActivity}")
    println("module: MovixNative, canDrawOverlays() = ${callModule("canDrawOverlays")}, canUseFullScreenIntent() = ${callModule("canUseFullScreenIntent")}")
  }
}
