/*
 * Checks the ride offer alert on the emulated clock. Covered are the posted notification and its
 * channel, and the looping chime at maximum alarm volume with the driver's volume saved to
 * preferences. Also covered are the sixty-second deduplication per ride id, dismissal, and the
 * chime's own twenty-second limit. Each test starts with the alarm at 3 and stops the sound
 * afterwards.
 */
package expo.modules.movixnative

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.allatix.com.callModule
import com.allatix.com.startApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

// Instrumented so that the dedup window reads the emulated clock.
@Config(instrumentedPackages = ["expo.modules.movixnative"])
@RunWith(RobolectricTestRunner::class)
class RideOfferAlertTest {
  private val app = RuntimeEnvironment.getApplication()
  private val audio = app.getSystemService(AudioManager::class.java)
  private val manager = app.getSystemService(NotificationManager::class.java)
  private val notifications = shadowOf(manager)
  /**
   * The alert raises the alarm stream to this value while the chime plays.
   */
  private val maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
  /**
   * Holds the driver's volume while the chime plays; the asserts use -1 as the default to mean the
   * key is absent.
   */
  private val prefs = app.getSharedPreferences("movix_offer_sound", Context.MODE_PRIVATE)

  @Before
  fun driverVolume() {
    // The host's media info for the chime, which the player needs under Robolectric.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
    // 3 is the driver's level that the tests expect to be saved and restored.
    audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)
  }

  /**
   * OfferSound is an object, so a chime left playing would leak into the next test.
   */
  @After
  fun silence() = OfferSound.stop(app)

  /**
   * The player is private, so it is read by reflection; null means no chime is active.
   */
  private fun chime(): MediaPlayer? =
    OfferSound::class.java.getDeclaredField("player").apply { isAccessible = true }.get(OfferSound) as MediaPlayer?

  private fun offer(): Notification? = notifications.getNotification(RideOfferAlert.NOTIFICATION_ID)

  /**
   * Advances the emulated clock and runs the main-thread tasks that fall due, including delayed
   * ones.
   */
  private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  @Test
  fun showRideOfferAlertPostsTheOfferAndLoopsTheChimeAtMaxVolume() {
    // An older channel id, which posting an offer deletes, as asserted below.
    manager.createNotificationChannel(NotificationChannel("movix_ride_offer_alert", "old", 4))
    // The overlay grant makes the offer also bring the activity to the front, as checked at the
    // end.
    ShadowSettings.setCanDrawOverlays(true)
    startApp()

    callModule("showRideOfferAlert", 1_700_000_000_000.0, "ride-1")

    val offer = offer()!!
    assertEquals(RideOfferAlert.CHANNEL_ID, offer.channelId)
    assertEquals("Nuevo viaje disponible", offer.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Toca para ver el viaje", offer.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(NotificationCompat.CATEGORY_CALL, offer.category)
    assertEquals(15_000L, offer.timeoutAfter)
    val fullScreen = shadowOf(offer.fullScreenIntent).savedIntent
    assertTrue(fullScreen.getBooleanExtra(RideOfferLockScreen.SHOW_RIDE_OFFER_EXTRA, false))
    // Tapping the notification and its full-screen intent open the same activity.
    assertEquals(fullScreen.component, shadowOf(offer.contentIntent).savedIntent.component)
    val channel = manager.getNotificationChannel(RideOfferAlert.CHANNEL_ID)
    // The channel vibrates but has no sound; the chime plays separately through the player.
    assertTrue(channel.shouldVibrate() && channel.sound == null)
    assertNull(manager.getNotificationChannel("movix_ride_offer_alert"))

    assertTrue(chime()!!.isPlaying && chime()!!.isLooping)
    assertEquals(maxVolume, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    // The driver's earlier level 3 is stored so that it can be restored later.
    assertEquals(3, prefs.getInt("saved_alarm_volume", -1))

    val raised = shadowOf(app).nextStartedActivity
    assertTrue(raised.getBooleanExtra(RideOfferLockScreen.SHOW_RIDE_OFFER_EXTRA, false))
  }

  @Test
  fun sameRideIsIgnoredForSixtySecondsAndANullRideAlwaysShows() {
    startApp()
    callModule("showRideOfferAlert", 0.0, "ride-2")
    manager.cancelAll()
    // Same ride id within the window: nothing is posted, even though cancelAll removed the first
    // one.
    callModule("showRideOfferAlert", 0.0, "ride-2")
    assertNull(offer())

    // A null ride id skips deduplication, so it posts both times.
    callModule("showRideOfferAlert", 0.0, null)
    assertNotNull(offer())
    manager.cancelAll()
    callModule("showRideOfferAlert", 0.0, null)
    assertNotNull(offer())

    callModule("stopOfferSound")
    manager.cancelAll()
    // 61 seconds passes the sixty-second window for "ride-2", so it posts again.
    idle(61)
    callModule("showRideOfferAlert", 0.0, "ride-2")
    assertNotNull(offer())
    // This test sets no overlay grant, so no activity is started.
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun dismissStopsTheChimeRestoresTheVolumeOnceAndClearsTheOffer() {
    startApp()
    callModule("showRideOfferAlert", 0.0, "ride-3")
    // A second offer while the first still chimes keeps the saved volume at 3, not the raised
    // maximum.
    callModule("showRideOfferAlert", 0.0, "ride-4")
    assertEquals(3, prefs.getInt("saved_alarm_volume", -1))

    callModule("dismissRideOfferAlert")
    assertNull(chime())
    assertNull(offer())
    // Dismissal restores 3 and removes the saved key.
    assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    assertFalse(prefs.contains("saved_alarm_volume"))

    // With nothing playing and no saved key, stopOfferSound leaves the new 5 alone, so the restore
    // happens only once.
    audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
    callModule("stopOfferSound")
    assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM))
  }

  @Test
  fun chimeStopsByItselfAfterTwentySeconds() {
    startApp()
    callModule("showRideOfferAlert", 0.0, "ride-5")
    // At 19 seconds the chime still holds the alarm at maximum.
    idle(19)
    assertEquals(maxVolume, audio.getStreamVolume(AudioManager.STREAM_ALARM))

    // The 20th second ends the chime by itself, which also restores the driver's 3.
    idle(1)
    assertNull(chime())
    assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM))
  }
}
