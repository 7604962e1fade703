/*
 * Drives the native module through the same function calls the JS side makes, after the app starts
 * from its launcher intent. Covered here: restoring an alarm volume saved before a crash, which
 * module gets events as hosts are destroyed, and the foreground service's start, update, stop and
 * disconnect action. Also covered: the full-screen-intent and overlay settings, the push token
 * without Firebase, and Google sign-in through Credential Manager. Async calls settle once the
 * main looper is idled.
 */
package expo.modules.movixnative

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Bundle
import android.provider.Settings
import com.allatix.com.callModule
import com.allatix.com.callModuleAsync
import com.allatix.com.expoHost
import com.allatix.com.startApp
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import devicecredentials.DeviceCredentialProvider
import expo.modules.ExpoReactHostFactory
import expo.modules.kotlin.AppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSettings
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MovixNativeModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Names of the JS events the module emitted, in order, as recorded by the listeners the tests
   * install.
   */
  private val events = mutableListOf<String>()
  /**
   * Kept so that stopService can destroy whatever service a test created.
   */
  private var service: ServiceController<MovixForegroundService>? = null

  @After
  fun stopService() {
    service?.destroy()
  }

  /**
   * The listener goes on the Expo host that startApp created, so it can only be set after the app
   * has started.
   */
  private fun startAppListening() =
    startApp().also { expoHost().jsEventListener = { name, _ -> events += name } }

  /** Android starts the service that the module asked for. */
  private fun startRequestedService(): MovixForegroundService {
    // Robolectric only records the start request, so the test builds the service from that intent
    // and delivers one start command itself.
    val intent = shadowOf(app).nextStartedService
    service = Robolectric.buildService(MovixForegroundService::class.java, intent).create().startCommand(0, 1)
    return service!!.get()
  }

  private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

  @Test
  fun onCreateRestoresAnAlarmVolumeLeftRaisedByACrash() {
    val audio = app.getSystemService(AudioManager::class.java)
    audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
    val prefs = app.getSharedPreferences("movix_offer_sound", Context.MODE_PRIVATE)
    // This mimics a crash during an offer: the alarm stream is left at its maximum while the saved
    // volume 2 is still in the preferences.
    prefs.edit().putInt("saved_alarm_volume", 2).commit()

    startApp()

    // App start puts the alarm back to 2 and removes the saved key.
    assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    assertFalse(prefs.contains("saved_alarm_volume"))
  }

  @Test
  fun destroyingAnOlderModuleLeavesTheNewerOneRegistered() {
    startApp()
    val older = (app as ReactApplication).reactHost
    // A second host built from the same packages creates a second module; the older host's
    // teardown must not unregister it.
    val newer = ExpoReactHostFactory.getDefaultReactHost(app, PackageList(app).packages).apply { start() }
    newer.nativeModules.filterIsInstance<AppContext>().single().jsEventListener = { name, _ -> events += name }

    older.destroy()

    // True because the newer module is still registered and delivers the event. Once the newer
    // host is destroyed too, no module is left and the call returns false.
    assertTrue(MovixNativeModule.emitDisconnectRequested())
    assertEquals(listOf(MovixNativeModule.DISCONNECT_EVENT), events)
    newer.destroy()
    assertFalse(MovixNativeModule.emitDisconnectRequested())
  }

  @Test
  fun foregroundServiceStartsThenUpdatesItsTextThenStops() {
    startApp()
    callModule("startForegroundService", null)
    val running = startRequestedService()
    val shown = shadowOf(running).lastForegroundNotification
    assertEquals(MovixForegroundService.NOTIFICATION_ID, shadowOf(running).lastForegroundNotificationId)
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, running.foregroundServiceType)
    assertEquals("Movix", shown.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Estás conectado, buscando viajes", shown.text())
    assertEquals(R.drawable.ic_stat_movix, shown.smallIcon.resId)
    assertEquals("Desconectarse", shown.actions.single().title)

    callModule("startForegroundService", "En viaje")
    // While the service runs, a second start call updates the notification in place instead of
    // starting the service again. The given text replaces the default, and the disconnect action
    // is gone.
    assertNull(shadowOf(app).nextStartedService)
    val updated = shadowOf(app.getSystemService(NotificationManager::class.java))
      .getNotification(MovixForegroundService.NOTIFICATION_ID)
    assertEquals("En viaje", updated.text())
    assertNull(updated.actions)

    // stopForegroundService returns Unit to JS and asks Android to stop the service.
    assertEquals(Unit, callModule("stopForegroundService"))
    assertEquals(MovixForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun disconnectActionReachesJsWhileTheModuleLivesElseStopsTheService() {
    startAppListening()
    callModule("startForegroundService", "Estás conectado, buscando viajes")
    val running = startRequestedService()
    val action = shadowOf(running).lastForegroundNotification.actions.single().actionIntent
    val disconnect = shadowOf(action).savedIntent

    // While the module lives, the notification's disconnect intent becomes a JS event and the
    // service keeps running.
    service!!.withIntent(disconnect).startCommand(0, 2)
    assertEquals(listOf(MovixNativeModule.DISCONNECT_EVENT), events)
    assertFalse(shadowOf(running).isStoppedBySelf)

    (app as ReactApplication).reactHost.destroy()
    // With the host destroyed no module takes the event, so the service stops itself.
    service!!.withIntent(disconnect).startCommand(0, 3)
    assertTrue(shadowOf(running).isStoppedBySelf)
  }

  private fun assertOpensSettings(function: String, action: String) {
    callModule(function)
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(action, opened.action)
    // Both settings screens open for this app's own package through a package: data URI.
    assertEquals("package:com.allatix.com", opened.dataString)
  }

  @Test
  fun fullScreenIntentGrantAndItsSettings() {
    startApp()
    // The module's answer is checked against the platform's own, whatever SDK level Robolectric
    // runs.
    assertEquals(
      app.getSystemService(NotificationManager::class.java).canUseFullScreenIntent(),
      callModule("canUseFullScreenIntent"),
    )
    assertOpensSettings("openFullScreenIntentSettings", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
  }

  @Test
  fun overlayGrantAndItsSettings() {
    startApp()
    assertEquals(false, callModule("canDrawOverlays"))
    // The overlay answer is read from the settings on each call, so flipping it changes the result
    // without a restart.
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, callModule("canDrawOverlays"))
    assertOpensSettings("openOverlaySettings", Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
  }

  @Test
  fun pushTokenIsNullWithoutFirebase() {
    startApp()
    val promise = callModuleAsync("getPushToken")
    assertTrue(promise.settled)
    // Without Firebase the promise resolves to null instead of rejecting.
    assertNull(promise.code ?: promise.value)
  }

  /** The device's credential service, where the framework's own has none behind it. */
  private fun installDeviceCredentialService() {
    // Credential Manager finds the provider class by name through this metadata key on a service
    // declared by the app.
    shadowOf(app.packageManager).addOrUpdateService(
      ServiceInfo().apply {
        packageName = app.packageName
        name = "CredentialProviderHolder"
        metaData = Bundle().apply {
          putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", DeviceCredentialProvider::class.java.name)
        }
      },
    )
  }

  @Test
  fun googleSignInAnswersFromTheDeviceAccounts() {
    // The framework's credential service is made unavailable, so the request goes to the provider
    // declared in the app's services.
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    installDeviceCredentialService()
    startApp()
    // accounts lives in a companion object and is shared across tests, so it is emptied before
    // each check.
    DeviceCredentialProvider.accounts.clear()
    assertEquals("NO_ACCOUNT", callModuleAsync("googleSignIn", "web-client").code)

    DeviceCredentialProvider.accounts += "driver@example.com"
    val token = callModuleAsync("googleSignIn", "web-client").value as String
    // The token's middle part holds the base64url claims. Decoding it shows that the audience is
    // the client id passed in and that the account is named.
    val claims = String(Base64.getUrlDecoder().decode(token.split(".")[1]))
    assertTrue(claims.contains("\"aud\":\"web-client\"") && claims.contains("driver@example.com"))

    // The flag is shared state too, so it is reset right after use.
    DeviceCredentialProvider.pickerDismissed = true
    assertEquals("CANCELLED", callModuleAsync("googleSignIn", "web-client").code)
    DeviceCredentialProvider.pickerDismissed = false

    val signOut = callModuleAsync("googleSignOut")
    assertTrue(signOut.settled && signOut.value == null && signOut.code == null)
  }

  @Test
  fun googleSignInFailsWithoutAForegroundActivityOrAProvider() {
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    val activity = startApp()
    // No provider is registered here, so sign-in fails with the activity in front and fails again
    // once a pause leaves none in front.
    assertEquals("FAILED", callModuleAsync("googleSignIn", "web-client").code)
    activity.pause()
    assertEquals("FAILED", callModuleAsync("googleSignIn", "web-client").code)

    // Sign-out still resolves with null and no error code.
    val signOut = callModuleAsync("googleSignOut")
    assertTrue(signOut.settled && signOut.value == null && signOut.code == null)
  }
}
