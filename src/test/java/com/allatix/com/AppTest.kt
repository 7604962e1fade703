/*
 * Starts the app from its launcher intent under Robolectric and checks what comes up: the
 * application class, the React Native release level, the splash screen's activity, the delegate
 * and its component, and the activity the Expo host holds as current. Back handling and the
 * lock-screen flags for a ride offer are read through the activity's shadow. The offer extra
 * arrives at launch and through onNewIntent, and a module call clears the flags again.
 */
package com.allatix.com

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.movixnative.RideOfferLockScreen
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startsFromTheLauncherIntent() {
    val activity = startApp().get()

    assertTrue(activity.application is MainApplication)
    assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedReleaseLevel)
    assertSame(activity, SplashScreenManager.registeredOn?.get())
    val delegate = activity.reactActivityDelegate
    assertTrue(delegate is ReactActivityDelegateWrapper)
    assertEquals("main", delegate.mainComponentName)
    assertSame(activity, expoHost().currentActivity)
    // No overlay grant is set in Robolectric's settings, so the module answers false.
    assertEquals(false, callModule("canDrawOverlays"))
  }

  @Test
  fun backFinishesTheActivity() {
    val activity = startApp().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun rideOfferShowsOverTheLockScreenUntilDismissed() {
    val app = RuntimeEnvironment.getApplication()
    // The keyguard is locked first, so the activity starts as it would over the lock screen.
    shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setKeyguardLocked(true)
    val controller = startApp { putExtra(RideOfferLockScreen.SHOW_RIDE_OFFER_EXTRA, true) }
    val activity = shadowOf(controller.get())
    assertTrue(activity.showWhenLocked && activity.turnScreenOn)
    // Once the activity has handled the offer extra, it is gone from its intent.
    assertFalse(controller.get().intent.hasExtra(RideOfferLockScreen.SHOW_RIDE_OFFER_EXTRA))

    // A plain launch intent without the extra turns both lock-screen flags off.
    controller.newIntent(Intent(app, MainActivity::class.java))
    assertFalse(activity.showWhenLocked || activity.turnScreenOn)

    controller.newIntent(Intent(app, MainActivity::class.java).putExtra(RideOfferLockScreen.SHOW_RIDE_OFFER_EXTRA, true))
    assertTrue(activity.showWhenLocked && activity.turnScreenOn)
    callModule("dismissRideOfferAlert")
    // The dismissal reaches the activity through the main looper, so the looper must run before
    // the flags are read.
    shadowOf(controller.get().mainLooper).idle()
    assertFalse(activity.showWhenLocked || activity.turnScreenOn)
  }
}
