/*
 * Calls onMessageReceived directly with data-only messages and reads back what the notification
 * manager's shadow holds. Ride offers post under the offer alert's fixed id, once per rideId, and
 * a cancellation message removes them and stops the chime. Info messages post on the updates
 * channel: ride updates only while the app is not in the foreground, account notices in the
 * foreground as well.
 */
package expo.modules.movixnative

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MovixMessagingServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(NotificationManager::class.java)
  private val notifications = shadowOf(manager)
  /**
   * JUnit makes a new instance for each test, so each test gets a freshly created service.
   */
  private val service = Robolectric.buildService(MovixMessagingService::class.java).create().get()

  /**
   * OfferSound is an object, so a chime left playing would carry into the next test.
   */
  @After
  fun silence() = OfferSound.stop(app)

  /** A data message as Firebase hands it to the service. */
  private fun receive(vararg data: Pair<String, String>) =
    service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

  private fun text(id: Int) = notifications.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

  /**
   * The id an info notification is expected under: masking the hash with 0xFFF leaves 0..4095, so
   * ids fall in 5000..9095.
   */
  private fun infoId(key: String, title: String) = ((key + title).hashCode() and 0xFFF) + 5000

  /**
   * Replaces the running process list with only this app's process, at foreground or cached
   * importance.
   */
  private fun appInForeground(foreground: Boolean) =
    shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
      listOf(
        ActivityManager.RunningAppProcessInfo().apply {
          processName = app.packageName
          importance =
            if (foreground) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        },
      ),
    )

  @Test
  fun rideOfferShowsTheFareOnceAndCancellationDismissesIt() {
    receive("type" to "ride_offer", "rideId" to "fcm-1", "fareEstimate" to "350.5")
    // The fare "350.5" is shown with two decimals, as 350.50.
    assertEquals("Tarifa estimada: RD$350.50", text(RideOfferAlert.NOTIFICATION_ID))

    // The manager is cleared first, so the null below shows the repeated rideId "fcm-1" posted
    // nothing, not that an older notification stayed.
    manager.cancelAll()
    receive("type" to "ride_offer", "rideId" to "fcm-1", "fareEstimate" to "400")
    assertNull(text(RideOfferAlert.NOTIFICATION_ID))

    // A fare that does not parse gives the tap text instead of a price.
    receive("type" to "ride_offer", "rideId" to "fcm-2", "fareEstimate" to "n/a")
    assertEquals("Toca para ver el viaje", text(RideOfferAlert.NOTIFICATION_ID))

    receive("type" to "ride_offer_cancelled")
    assertNull(text(RideOfferAlert.NOTIFICATION_ID))
    // The private player is read by reflection, and null shows the cancellation also stopped the
    // sound.
    assertNull(OfferSound::class.java.getDeclaredField("player").apply { isAccessible = true }.get(OfferSound))
  }

  @Test
  fun infoMessagesPostOnTheUpdatesChannelByTheirRules() {
    appInForeground(true)
    receive("type" to "ride_info", "rideId" to "r9", "title" to "Llegó", "body" to "Tu pasajero espera")
    // A ride update is dropped while the app is in the foreground.
    assertTrue(notifications.allNotifications.isEmpty())
    receive("type" to "account_info", "title" to "Cuenta", "body" to "Verificada")
    val account = notifications.getNotification(infoId("account", "Cuenta"))
    assertEquals("movix_ride_updates", account.channelId)
    assertEquals(Notification.FLAG_AUTO_CANCEL, account.flags and Notification.FLAG_AUTO_CANCEL)
    assertEquals("Verificada", account.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())

    appInForeground(false)
    // Both updates have the same rideId and title, so they share an id and the second replaces the
    // first; with the account notice that makes two.
    receive("type" to "ride_info", "rideId" to "r9", "title" to "Llegó", "body" to "Tu pasajero espera")
    receive("type" to "ride_info", "rideId" to "r9", "title" to "Llegó", "body" to "Ya salió")
    assertEquals("Ya salió", text(infoId("r9", "Llegó")))
    assertEquals(2, notifications.allNotifications.size)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("movix_ride_updates").importance)

    // An account notice with a blank title, a ride update without a title, an unknown type and a
    // message with no type are all dropped, so the count stays at two.
    receive("type" to "account_info", "title" to " ", "body" to "x")
    receive("type" to "ride_info", "rideId" to "r10", "body" to "x")
    receive("type" to "unknown", "title" to "x")
    receive("title" to "x")
    assertEquals(2, notifications.allNotifications.size)
  }
}
