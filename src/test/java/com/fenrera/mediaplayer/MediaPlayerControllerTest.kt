/*
 * Plays a two-track playlist through MediaPlayerController against the real player service under
 * Robolectric. The service is created by hand and its binder registered for bindService. Start
 * commands the controller sends are only recorded, so deliverStartCommands feeds them to
 * onStartCommand and idles the main looper after each. The Delivering shadows make transport
 * controls reach the session callback. Each step checks position, durations and playing or skip
 * reports as simulated time passes.
 */
package com.fenrera.mediaplayer

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.telephony.TelephonyManager
import org.robolectric.RuntimeEnvironment
import com.fenrera.mediaplayer.data.CurrentMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeliveringMediaSession::class, DeliveringTransportControls::class])
class MediaPlayerControllerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Suppress("UNCHECKED_CAST")
    private val serviceClass = Class.forName("com.fenrera.mediaplayer.service.MediaPlayerService") as Class<Service>

    @Test
    fun playsAPlaylistWithPauseAndSkip() {
        val urls = listOf("https://media.test/one.mp4", "https://media.test/two.mp4")
        // (i + 1) * 60_000 makes track one last 60_000 ms and track two 120_000 ms; the 0 is the
        // preparation delay.
        urls.forEachIndexed { i, url ->
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo((i + 1) * 60_000, 0))
        }
        // Players act on calls made in a wrong state as a device's do (Robolectric ignores them by default).
        ShadowMediaPlayer.setCreateListener { _, player -> player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE) }
        // The host (Android, here Robolectric) creates the service and hands its binder to bindService.
        val service = Robolectric.buildService(serviceClass).create().get()
        // From here on, bindService to this component hands back the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, serviceClass), service.onBind(Intent(app, serviceClass))
        )
        // Drains every recorded startService intent in order, each given startId 1, until none is
        // left.
        fun deliverStartCommands() {
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                service.onStartCommand(intent, 0, 1)
                ShadowLooper.idleMainLooper()
            }
        }

        val durations = mutableListOf<Int>()
        val playing = mutableListOf<Boolean>()
        val skipped = mutableListOf<Int>()
        val controller = MediaPlayerController(app)
        controller.setMediaFileData("Album", urls, currentMedia = urls.map { CurrentMedia("Artist", "", it, "") })
        // The callbacks are set inside the bind callback, so they are registered once the
        // controller is connected.
        controller.bindMediaPlayerService {
            controller.setMediaPlayerDurationCallback { durations.add(it) }
            controller.setMediaPlayerIsPlayingCallback { playing.add(it) }
            controller.setMediaPlayerOnMediaSkippedCallback { skipped.add(it) }
        }
        ShadowLooper.idleMainLooper()
        deliverStartCommands()
        assertEquals(true, controller.isServiceBound())
        // The first prepared track reports its 60_000 ms duration.
        assertEquals(listOf(60_000), durations)

        // Five seconds of simulated playback move the position to 5_000 ms.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(5_000, controller.getCurrentPosition())

        controller.pause()
        deliverStartCommands()
        // While paused, the same five seconds leave the position at 5_000.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(5_000, controller.getCurrentPosition())

        controller.play()
        deliverStartCommands()
        assertEquals(listOf(true), playing)

        controller.skipToNext()
        deliverStartCommands()
        assertEquals(listOf(1), skipped)
        // Skipping to index 1 prepares track two, which adds its 120_000 ms duration and starts it
        // at 0.
        assertEquals(listOf(60_000, 120_000), durations)
        assertEquals(0, controller.getCurrentPosition())

        // Paused with the play button, which toggles, the player stays paused where it was across a phone call.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        controller.play()
        deliverStartCommands()
        val telephony = shadowOf(service.getSystemService(TelephonyManager::class.java))
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        // Only the 2_000 ms played before the toggle count; the call and the five seconds after it
        // add nothing.
        assertEquals(2_000, controller.getCurrentPosition())
        assertEquals(false, playing.last())

        // Audio focus denied to a start command releases the player; the service's end then leaves it be.
        val audio = shadowOf(service.getSystemService(AudioManager::class.java))
        // The next focus request fails; the start command with a null intent and startId 2 is the
        // one that meets it.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        service.onStartCommand(null, 0, 2)
        service.onDestroy()

        // A player service made again in the same process is the one told of focus changes.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        val again = Robolectric.buildService(serviceClass).create().get()
        again.onStartCommand(null, 0, 1)
        // The new instance is the listener of the last focus request.
        assertSame(again, audio.lastAudioFocusRequest.listener)
    }
}
