package ru.eldevan.krokodil

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import java.util.Locale

class MainActivity : Activity() {

    /**
     * PORT is used both to start the embedded server and to build the URL the WebView loads, so
     * both always point at the same local port.
     */
    companion object { const val PORT = 8767 }

    private var server: GameServer? = null
    private var web: WebView? = null
    private var tts: TextToSpeech? = null
    @Volatile private var ttsReady = false
    /**
     * Time in milliseconds of the last Back press that only showed the hint. It stays zero until
     * the first press.
     */
    private var backAt = 0L

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The loader gives the server the bytes of a named asset, or null when the asset can't be
        // opened, so a missing file never throws into the server.
        val srv = GameServer({ name ->
            try { assets.open(name).use { it.readBytes() } } catch (e: Exception) { null }
        }, PORT)
        // server is set only after startServer returns, so onDestroy stops only a started server.
        // On failure an error text fills the screen and the rest of setup is skipped, leaving web
        // and tts null.
        try {
            srv.startServer()
            server = srv
        } catch (e: Exception) {
            val tv = TextView(this).apply {
                text = "Не удалось запустить игру: порт $PORT занят.\n" +
                       "Перезапустите приставку.\n\n${e.message}"
                textSize = 24f
                setTextColor(0xFFFFFFFF.toInt())
                setBackgroundColor(0xFF0B2A20.toInt())
                setPadding(80, 80, 80, 80)
            }
            setContentView(tv)
            return
        }

        val view = WebView(this).apply {
            setBackgroundColor(0xFF0B2A20.toInt())
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false   // звук без клика
            webViewClient = WebViewClient()
            webChromeClient = WebChromeClient()
            // The bridge is registered before loadUrl, so the page's scripts see KU from the
            // start.
            addJavascriptInterface(Bridge(), "KU")               // мост к нативному TTS
            isFocusable = true
            isFocusableInTouchMode = true
            loadUrl("http://127.0.0.1:$PORT/tv")
        }
        web = view
        setContentView(view)
        web?.requestFocus()
        initVoice()
        hideBars()
    }

    // --- Мост для JS в WebView ---------------------------------------------
    inner class Bridge {
        @JavascriptInterface
        fun speak(text: String) {
            // QUEUE_FLUSH drops any phrase still being spoken. Without a ready voice, spoke()
            // fires at once, so the page gets the same completion signal either way.
            if (ttsReady) tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ku")
            else spoke()   // если голоса нет — сразу следующий шаг
        }

        @JavascriptInterface
        fun stopSpeak() { tts?.stop() }

        @JavascriptInterface
        fun exit() { runOnUiThread { finishAndRemoveTask() } }

        @JavascriptInterface
        fun ttsState(): String = if (ttsReady) "ready" else "off"
    }

    // --- Голос (TTS) -------------------------------------------------------
    private fun initVoice() {
        // This callback runs once the engine binds. On a failed status ttsReady stays false, and
        // speak then falls straight back to spoke().
        tts = TextToSpeech(this) { status ->
            if (status != TextToSpeech.SUCCESS) return@TextToSpeech
            val r = tts?.setLanguage(Locale("ru", "RU"))
            // Any setLanguage result other than missing data or not supported counts as ready, for
            // example LANG_AVAILABLE or LANG_COUNTRY_AVAILABLE.
            ttsReady = r != null && r != TextToSpeech.LANG_MISSING_DATA
                    && r != TextToSpeech.LANG_NOT_SUPPORTED
            tts?.setSpeechRate(1.05f)
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                // Both completion and error call spoke(), so the page moves on after every phrase.
                override fun onDone(id: String?) { spoke() }
                @Deprecated("Deprecated in Java")
                override fun onError(id: String?) { spoke() }
            })
        }
    }

    /**
     * Utterance callbacks run off the UI thread, but evaluateJavascript must run on it. The
     * window.kuSpoke check skips the call if the page hasn't defined the function.
     */
    fun spoke() { runOnUiThread { web?.evaluateJavascript("window.kuSpoke && kuSpoke()", null) } }

    // --- Экран -------------------------------------------------------------
    private fun hideBars() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus returning may come with the bars shown again, so the immersive flags are reapplied
        // each time.
        if (hasFocus) hideBars()
    }

    // Двойное «Назад» — выход
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val now = System.currentTimeMillis()
        // For example, a first press at t=10000 sets backAt and shows the hint. A second press at
        // t=12000 exits, since 2000 < 2500. A second press at t=13000 only restarts the window.
        if (now - backAt < 2500) {
            super.onBackPressed()
        } else {
            backAt = now
            Toast.makeText(this, "Нажмите «Назад» ещё раз, чтобы выйти из игры",
                Toast.LENGTH_SHORT).show()
        }
    }

    // --- Жизненный цикл ----------------------------------------------------
    override fun onPause() {
        // Speech stops and the page is told to pause before the WebView itself pauses, while its
        // scripts can still run.
        tts?.stop()
        web?.evaluateJavascript("window.kuPause && kuPause()", null)
        web?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        web?.onResume()
        // The WebView is resumed first, so the kuResume script runs in an active page.
        web?.evaluateJavascript("window.kuResume && kuResume()", null)
    }

    override fun onDestroy() {
        tts?.shutdown()
        web?.destroy()
        server?.stopServer()
        super.onDestroy()
    }

}
