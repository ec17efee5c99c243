/*
 * Runs SIP signalling and media inside a hidden WebView page and mirrors its events into Kotlin
 * flows. Public methods become JavaScript calls that js() posts to the main thread and buffers
 * until the page reports ready. The page answers through the Android bridge; its events are
 * reposted to the main thread and dispatched by onEvent and onCall, which update reg, regError,
 * call and alerts. Call phases also drive the audio mode, the ringback tone and call-log writes.
 * init must run first, because audio and Store use the application context it stores.
 */
package com.example.avrkrdial.sip

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.example.avrkrdial.data.CallRecord
import com.example.avrkrdial.data.Direction
import com.example.avrkrdial.data.Profile
import com.example.avrkrdial.data.Store
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * SIP engine driven by a hidden WebView page (`sip.html` in assets).
 * Higher layers see RegState/CallState flows plus helper functions; the
 * WebView plumbing is invisible.
 */
object SipEngine {

    private const val TAG = "AvrkrSip"

    private lateinit var app: Context
    private val main = Handler(Looper.getMainLooper())
    private var web: WebView? = null
    /**
     * ready and pending are only touched inside main-thread posts, so they need no locking.
     */
    private var ready = false
    private val pending = mutableListOf<String>()
    private var ringback: ToneGenerator? = null
    /**
     * Last profile given to connect, compared on the next connect to detect an unchanged login;
     * disconnect clears it.
     */
    private var current: Profile? = null

    private val _reg = MutableStateFlow(RegState.OFFLINE)
    val reg: StateFlow<RegState> = _reg
    private val _regError = MutableStateFlow("")
    val regError: StateFlow<String> = _regError
    private val _call = MutableStateFlow<CallState?>(null)
    val call: StateFlow<CallState?> = _call
    /**
     * tryEmit never suspends; when 8 alerts are already buffered for slow collectors, further
     * alerts are dropped.
     */
    val alerts = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 8)

    fun init(context: Context) {
        // A second init is a no-op, so the page and bridge are created once per process.
        if (web != null) return
        app = context.applicationContext
        Store.init(app)
        web = WebView(app).apply {
            settings.javaScriptEnabled = true
            // Lets the page play remote call audio without a user tap.
            settings.mediaPlaybackRequiresUserGesture = false
            webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                    Log.i(TAG, "js: ${m.message()}")
                    return true
                }
                override fun onPermissionRequest(request: PermissionRequest) {
                    // media permissions are only granted to our own asset page
                    if (request.origin.toString().startsWith("file:")) request.grant(request.resources)
                    else request.deny()
                }
            }
            // Exposes Bridge to the page as window.Android.
            addJavascriptInterface(Bridge(), "Android")
            loadUrl("file:///android_asset/sip.html")
        }
    }

    // --- public API ---

    fun connect(p: Profile) {
        // Only endpoint, user and password count; a change to domain or display name alone leaves
        // same true.
        val same = current?.let {
            it.wss == p.wss && it.sipUser == p.sipUser && it.sipPassword == p.sipPassword
        } == true
        current = p
        // Already registered with the same login, or a call is up:
        // only push the new ICE servers instead of reconnecting.
        if ((same && _reg.value == RegState.REGISTERED) || _call.value != null) {
            // With the same login while REGISTERED, or during any call, only ICE servers are
            // updated, so an active call is not torn down by re-registering.
            js("setIce(${q(p.iceServers)})"); return
        }
        // Clears the previous failure cause before a new attempt.
        _regError.value = ""; _reg.value = RegState.CONNECTING
        js("connect(${q(p.wss)},${q(p.sipUser)},${q(p.sipPassword)},${q(p.domain)},${q(p.iceServers)},${q(p.displayName)})")
    }

    /**
     * Setting OFFLINE here makes a later "disconnected" event from the page leave the state at
     * OFFLINE rather than CONNECTING.
     */
    fun disconnect() { current = null; js("disconnect()"); _reg.value = RegState.OFFLINE }

    fun dial(number: String) {
        // Keeps letters, digits, *, # and +, so "*12 34#" becomes "*1234#".
        val n = number.filter { it.isLetterOrDigit() || it in "*#+" }
        // Only one call at a time; the call shows as CALLING before the page confirms it.
        if (n.isEmpty() || _call.value != null) return
        _call.value = CallState(CallPhase.CALLING, n)
        js("call(${q(n)})")
    }

    fun answer() = js("answer()")
    fun hangup() {
        // An ended call stays visible until it is cleared shortly after;
        // don't send another hangup for it meanwhile.
        if (_call.value?.phase == CallPhase.ENDED) return
        js("hangup()")
    }

    /**
     * Returns null with no call, otherwise the result of posting the script; the flag flips
     * locally and the new value goes to the page.
     */
    fun toggleMute(): Boolean? {
        val c = _call.value ?: return null
        _call.value = c.copy(muted = !c.muted)
        return js("mute(${!c.muted})")
    }

    fun toggleHold(): Boolean? {
        val c = _call.value ?: return null
        _call.value = c.copy(held = !c.held)
        return js("hold(${!c.held})")
    }

    fun dtmf(d: Char) = js("dtmf(${q(d.toString())})")

    /**
     * Returns null when there is no call and Unit after switching.
     */
    fun toggleSpeaker(): Unit? {
        val c = _call.value ?: return null
        val on = !c.speaker
        // From API 31, routing uses a communication device: the built-in speaker when on, the
        // cleared default when off.
        if (Build.VERSION.SDK_INT >= 31) {
            if (on) audio.availableCommunicationDevices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                ?.let { audio.setCommunicationDevice(it) }
            else audio.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION")
            audio.isSpeakerphoneOn = on
        }
        _call.value = c.copy(speaker = on)
        return Unit
    }

    // --- internals ---

    private val audio by lazy {
        app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Repeated ringing events keep a single tone; the audio mode switches to communication before
     * the tone starts.
     */
    private fun startRingback() {
        if (ringback != null) return
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        // If the generator cannot be created, ringback stays null and the call continues silently.
        ringback = runCatching {
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70).apply {
                startTone(ToneGenerator.TONE_SUP_RINGTONE)
            }
        }.getOrNull()
    }

    private fun stopRingback() {
        ringback?.apply { stopTone(); release() }
        ringback = null
    }

    // Runs on the main thread; queued until the page reports "ready".
    private fun js(code: String) = main.post {
        if (ready) web?.evaluateJavascript(code, null) else pending += code
    }

    /**
     * Produces a double-quoted, escaped JavaScript string literal.
     */
    private fun q(s: String) = JSONObject.quote(s)

    /**
     * "ready" flushes the queued scripts; "reg" events map to RegState, where "disconnected" only
     * moves to CONNECTING unless the user went OFFLINE, and "unregistered" only drops from
     * REGISTERED.
     */
    private fun onEvent(type: String, d: JSONObject) {
        when (type) {
            "ready" -> { ready = true; pending.forEach { web?.evaluateJavascript(it, null) }; pending.clear() }
            "reg" -> when (d.optString("state")) {
                "registered" -> _reg.value = RegState.REGISTERED
                "disconnected" -> if (_reg.value != RegState.OFFLINE) _reg.value = RegState.CONNECTING
                "failed" -> { _regError.value = d.optString("cause"); _reg.value = RegState.FAILED }
                "unregistered" -> if (_reg.value == RegState.REGISTERED) _reg.value = RegState.OFFLINE
            }
            "call" -> onCall(d)
            "message" -> runCatching { JSONObject(d.optString("body")) }.getOrNull()?.let { m ->
                if (m.optString("kind") == "alert")
                    // A message body that is JSON with kind "alert" becomes a title and text pair,
                    // with "Vaakto" as the default title.
                    alerts.tryEmit(m.optString("title", "Vaakto") to m.optString("text"))
            }
        }
    }

    private fun onCall(d: JSONObject) {
        val cur = _call.value
        when (d.optString("state")) {
            "incoming", "calling" -> {
                val phase = if (d.optString("state") == "incoming") CallPhase.INCOMING else CallPhase.CALLING
                // An empty number falls back to the current call's, such as the number dial
                // stored.
                _call.value = CallState(
                    phase = phase,
                    number = d.optString("number").ifEmpty { cur?.number ?: "" },
                    name = d.optString("name"),
                    incoming = phase == CallPhase.INCOMING,
                )
            }
            "ringing" -> {
                // With no current call this stays null.
                _call.value = cur?.copy(phase = CallPhase.RINGING)
                // An early flag stops the local tone; otherwise the tone starts.
                if (d.optBoolean("early")) stopRingback() else startRingback()
            }
            "active" -> {
                stopRingback()
                audio.mode = AudioManager.MODE_IN_COMMUNICATION
                // connectedAt decides both the logged duration and whether an incoming call counts
                // as answered.
                _call.value = cur?.copy(phase = CallPhase.ACTIVE, connectedAt = System.currentTimeMillis())
            }
            "ended" -> {
                stopRingback()
                // An end event with no known call, or for one already ended (the page's answer to a
                // hangup that crossed the far end's), still stops ringback, but records nothing.
                val c = cur?.takeIf { it.phase != CallPhase.ENDED } ?: return
                audio.mode = AudioManager.MODE_NORMAL
                if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice()
                // Connected at 10,000 ms and ended at 75,400 ms gives 65 seconds; unanswered calls
                // log 0.
                val dur = if (c.connectedAt > 0) (System.currentTimeMillis() - c.connectedAt) / 1000 else 0
                // Outgoing calls are OUT whether answered or not; incoming ones are IN only if
                // they reached ACTIVE.
                val dir = when {
                    !c.incoming -> Direction.OUT
                    c.connectedAt > 0L -> Direction.IN
                    else -> Direction.MISSED
                }
                Store.addCall(CallRecord(c.number, c.name, dir, System.currentTimeMillis(), dur))
                _call.value = c.copy(phase = CallPhase.ENDED, cause = d.optString("cause"))
                // After 1.5 s the call is cleared, but only if no newer call has replaced the
                // ended one.
                main.postDelayed({ if (_call.value?.phase == CallPhase.ENDED) _call.value = null }, 1500)
            }
        }
    }

    /**
     * The methods are called only from page JavaScript.
     */
    @Suppress("unused")
    private class Bridge {
        /**
         * Runs on a WebView background thread, not the main thread.
         */
        @JavascriptInterface fun onEvent(type: String, json: String) {
            Log.i(TAG, "event $type $json")
            // Malformed JSON yields an empty object, so handlers see default values.
            val d = runCatching { JSONObject(json) }.getOrDefault(JSONObject())
            // Reposting keeps all state changes on the main thread alongside js().
            main.post { SipEngine.onEvent(type, d) }
        }
    }
}
