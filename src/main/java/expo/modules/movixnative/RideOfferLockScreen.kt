package expo.modules.movixnative

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.WindowManager
import java.lang.ref.WeakReference

/**
 * Makes the full-screen ride offer work the way alarm/call apps do: the offer
 * shows over a locked screen and turns the screen on, and dismissal of the
 * keyguard is requested when an offer is shown.
 */
object RideOfferLockScreen {
    const val SHOW_RIDE_OFFER_EXTRA = "showRideOffer"

    // Pre-API-27 equivalents of setShowWhenLocked + setTurnScreenOn, plus keep-screen-on.
    private const val LEGACY_FLAGS =
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON

    /**
     * Weak, so this singleton does not keep a destroyed activity alive.
     */
    private var activityRef: WeakReference<Activity>? = null

    fun apply(activity: Activity, intent: Intent?) {
        activityRef = WeakReference(activity)
        // A missing extra or a null intent yields false and clears the flags. Each call therefore
        // resets state from the current intent.
        val showOffer = intent?.getBooleanExtra(SHOW_RIDE_OFFER_EXTRA, false) ?: false
        setFlags(activity, showOffer)

        if (showOffer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val keyguard = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // requestDismissKeyguard needs API 26. On a secure keyguard the user is prompted to
            // unlock.
            keyguard.requestDismissKeyguard(activity, null)
        }
    }

    fun clear() {
        val activity = activityRef?.get() ?: return
        // Window changes must run on the UI thread, and clear may be called from any thread.
        activity.runOnUiThread { setFlags(activity, false) }
    }

    private fun setFlags(activity: Activity, show: Boolean) {
        // setShowWhenLocked and setTurnScreenOn exist from API 27.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Full-screen offer sits on top of the lock screen. Turning it off on
            // dismiss returns the screen to the normal keyguard.
            activity.setShowWhenLocked(show)
            activity.setTurnScreenOn(show)
        } else {
            @Suppress("DEPRECATION")
            if (show) {
                activity.window.addFlags(LEGACY_FLAGS)
            } else {
                activity.window.clearFlags(LEGACY_FLAGS)
            }
        }
    }
}
