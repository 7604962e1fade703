package expo.modules.movixnative

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

/**
 * Loops the ride-offer chime at maximum alarm volume while an offer is on screen,
 * and restores the driver's normal volume when it stops. Uses the alarm stream
 * and alarm audio attributes.
 */
object OfferSound {
    /**
     * The saved volume is persisted so that restoreAfterCrash can put it back if the process dies
     * while the volume is raised.
     */
    private const val PREFS = "movix_offer_sound"
    private const val KEY_SAVED_VOLUME = "saved_alarm_volume"
    private const val MAX_RING_MS = 20_000L

    private var player: MediaPlayer? = null
    private var savedVolume: Int? = null
    private var appContext: Context? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs with the context from the last start. If start was never called, appContext is null and
     * this does nothing.
     */
    private val autoStop = Runnable { appContext?.let { stop(it) } }

    @Synchronized
    fun start(context: Context) {
        val app = context.applicationContext
        appContext = app
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        try {
            // Captured only on the first start of a ring. A repeated start would otherwise save
            // the already-raised maximum as the driver's volume.
            if (savedVolume == null) {
                val current = audio.getStreamVolume(AudioManager.STREAM_ALARM)
                savedVolume = current
                prefs(app).edit().putInt(KEY_SAVED_VOLUME, current).apply()
            }
            audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
        } catch (_: SecurityException) {
            // Ignore if changing the alarm stream is rejected; the sound can still play.
        }

        // Releases any previous loop first, so repeated starts never leave two players running.
        releasePlayer()
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            app.resources.openRawResourceFd(R.raw.ride_offer).use { fd ->
                mp.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            }
            mp.isLooping = true
            mp.prepare()
            mp.start()
            player = mp
        } catch (_: Exception) {
            // On failure, player stays null. The auto-stop below is still scheduled, so the raised
            // volume is restored anyway.
            mp.release()
        }

        // Stop ringing on its own after MAX_RING_MS.
        handler.removeCallbacks(autoStop)
        handler.postDelayed(autoStop, MAX_RING_MS)
    }

    @Synchronized
    fun stop(context: Context) {
        handler.removeCallbacks(autoStop)
        releasePlayer()

        val volume = savedVolume
        if (volume != null) {
            // Cleared before restoring, so a second stop does not restore again.
            savedVolume = null
            restoreVolume(context.applicationContext, volume)
        }
    }

    /** Recovers from an abnormal exit: if nothing is playing in this process but a
     *  raised volume's original value is still stored, put it back. */
    @Synchronized
    fun restoreAfterCrash(context: Context) {
        // In-process state means the stored value belongs to a live ring, and stop will restore
        // it.
        if (player != null || savedVolume != null) return
        val app = context.applicationContext
        val stored = prefs(app)
        if (!stored.contains(KEY_SAVED_VOLUME)) return
        restoreVolume(app, stored.getInt(KEY_SAVED_VOLUME, 0))
    }

    private fun restoreVolume(app: Context, volume: Int) {
        try {
            val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audio.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0)
        } catch (_: SecurityException) {
            // Ignore.
        }
        // Removed even when the restore was rejected, so it is not retried on the next launch.
        prefs(app).edit().remove(KEY_SAVED_VOLUME).apply()
    }

    private fun prefs(app: Context) = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun releasePlayer() {
        player?.let {
            try {
                it.stop()
            } catch (_: Exception) {
                // Ignore.
            }
            it.release()
        }
        player = null
    }
}
