/*
 * Robolectric tests that drive MainActivity through its lifecycle controller and check what
 * reaches the user: the tv page served over port 8767, the error screen when that port is taken,
 * the text-to-speech bridge, the double back press, and page callbacks on pause and resume. The
 * getters read the content view, its WebView shadow and the "KU" JavaScript interface on each
 * access, so they work only after setup.
 */
package ru.eldevan.krokodil

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val screen get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    private val web get() = shadowOf(screen as WebView)
    private val bridge get() = web.getJavascriptInterface("KU") as MainActivity.Bridge

    /**
     * Tests that already destroyed the activity are skipped here; the rest are shut down so a
     * later test's server can bind port 8767 again.
     */
    @After fun tearDown() { if (!activity.isDestroyed) controller.pause().stop().destroy() }

    private fun get(path: String): Pair<Int, String> {
        val c = URL("http://127.0.0.1:8767$path").openConnection() as HttpURLConnection
        // HttpURLConnection throws from inputStream for status 400 and above, so error bodies such
        // as the 404 text come from errorStream instead.
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream).reader().readText()
        return c.responseCode to body
    }

    /**
     * Runs the tasks posted to the main looper, which is where evaluated JavaScript and finishing
     * land in these tests.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun startServesTheTvPageToTheWebView() {
        controller.setup()
        assertEquals("http://127.0.0.1:8767/tv", web.lastLoadedUrl)
        assertTrue(get("/tv").run { first == 200 && "<title>Крокодил</title>" in second })
        assertEquals(404, get("/missing.js").first)
    }

    @Test fun takenPortShowsTheErrorInsteadOfTheGame() {
        // Holding the socket open during setup makes the activity's bind fail; use closes it once
        // setup returns.
        ServerSocket(8767).use { controller.setup() }
        assertTrue("порт 8767 занят" in (screen as TextView).text)
    }

    @Test fun speakWithoutRussianVoiceGoesOnAtOnce() {
        controller.setup()
        // No language availability was registered, so a successful init still leaves the state
        // "off" and speak signals kuSpoke without speaking.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("off", bridge.ttsState())
        bridge.speak("Показывай!")
        idle()
        assertEquals("window.kuSpoke && kuSpoke()", web.lastEvaluatedJavascript)
    }

    @Test fun russianVoiceSpeaksAndSignalsTheEnd() {
        controller.setup()
        // Registering ru-RU before init is what makes the state "ready".
        ShadowTextToSpeech.addLanguageAvailability(Locale("ru", "RU"))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("ready", bridge.ttsState())
        bridge.speak("Показывай!")
        assertEquals("Показывай!", tts.lastSpokenText)
        assertEquals("window.kuResume && kuResume()", web.lastEvaluatedJavascript)
        idle()   // the shadow engine ends the phrase on the main looper
        assertEquals("window.kuSpoke && kuSpoke()", web.lastEvaluatedJavascript)
    }

    @Test fun backTwiceWithinTheWindowLeaves() {
        controller.setup()
        activity.onBackPressed()
        assertEquals("Нажмите «Назад» ещё раз, чтобы выйти из игры", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        Thread.sleep(2600)   // the window has passed: this press only shows the hint again
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test fun exitFromThePageFinishes() {
        controller.setup()
        bridge.exit()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test fun pauseResumeReachThePageAndDestroyFreesThePort() {
        controller.setup().pause()
        assertEquals("window.kuPause && kuPause()", web.lastEvaluatedJavascript)
        controller.resume()
        assertEquals("window.kuResume && kuResume()", web.lastEvaluatedJavascript)
        controller.pause().stop().destroy()
        // Binding throws if the destroyed activity's server still held the port.
        ServerSocket(8767).close()
    }
}
