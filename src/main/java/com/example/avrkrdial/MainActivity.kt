/*
 * Hosts the whole app: it keeps the signed-in session as Compose state and picks one of three root
 * screens (call, login or home) from that session and the engine's current call. On a fresh start
 * it sets up the SIP engine, asks for audio and notification permissions, reloads the stored
 * session and refreshes its profile. Signing in and a refresh both end in online(), which starts
 * the service, connects the engine and registers for push. signOut() undoes this and clears the
 * stored session. Answer intents, from a fresh launch or a later one, are passed to the engine.
 */
package com.example.avrkrdial

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.data.ApiException
import com.example.avrkrdial.data.Push
import com.example.avrkrdial.data.Session
import com.example.avrkrdial.data.Store
import com.example.avrkrdial.sip.CallPhase
import com.example.avrkrdial.sip.SipEngine
import com.example.avrkrdial.sip.SipService
import com.example.avrkrdial.ui.CallScreen
import com.example.avrkrdial.ui.HomeScreen
import com.example.avrkrdial.ui.LoginScreen
import com.example.avrkrdial.ui.theme.VaaktoTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field so it exists before the activity starts, as the result API requires;
     * the grant results are not read.
     */
    private val perms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    /**
     * Compose state, so any assignment here recomposes the root and can switch between login and
     * home.
     */
    private var session by mutableStateOf<Session?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // Runs before answerIfAsked and refresh below, both of which reach the engine.
        SipEngine.init(this)
        session = Store.session
        perms.launch(buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }.toTypedArray())
        // Skipped on recreation, such as rotation, so the profile is not fetched again each time.
        if (savedInstanceState == null) session?.let { refresh(it) }
        // Answer in the incoming-call notification opens this activity to answer the call.
        if (savedInstanceState == null) answerIfAsked(intent)

        setContent {
            VaaktoTheme {
                val call by SipEngine.call.collectAsState()
                var minimized by remember { mutableStateOf(false) }
                // Home's saved state (its chosen section) outlives the call screen, per sign-in.
                val saved = rememberSaveableStateHolder()
                // Keyed on whether a call exists; when the call ends the flag resets, so the next
                // call opens full screen.
                LaunchedEffect(call == null) { if (call == null) minimized = false }

                val screen = when {
                    // A minimized call gives way to home, except while it is still ringing: a
                    // minimized INCOMING call still yields "call".
                    call != null && (!minimized || call?.phase == CallPhase.INCOMING) -> "call"
                    session == null -> "login"
                    else -> "home"
                }
                // Animates only when the screen string changes, not on every change to the call
                // inside it.
                AnimatedContent(
                    targetState = screen,
                    transitionSpec = { fadeIn(initialAlpha = 0f) + scaleIn(initialScale = 0.96f) togetherWith fadeOut(targetAlpha = 0f) },
                    label = "root",
                ) { s ->
                    when (s) {
                        "call" -> call?.let { CallScreen(c = it, onMinimize = { minimized = true }) }
                        "login" -> LoginScreen { company, user, pass -> signIn(company, user, pass) }
                        else -> session?.let { me ->
                            saved.SaveableStateProvider(me.token) {
                                // onReturnToCall clears the flag, which turns the root back to
                                // "call" while a call exists.
                                HomeScreen(
                                    session = me,
                                    call = call,
                                    onReturnToCall = { minimized = false },
                                    onRefresh = { refresh(me) },
                                    onSignOut = { signOut() },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles answer taps that reach an activity that already exists.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        answerIfAsked(intent)
    }

    /**
     * Intents with any other action are ignored.
     */
    private fun answerIfAsked(intent: Intent) { if (intent.action == SipService.ACTION_ANSWER) SipEngine.answer() }

    /** Returns an error message, or null on success. */
    private suspend fun signIn(company: String, user: String, pass: String): String? = try {
        // The session is stored before it is published as state, and online() runs last. Any
        // exception becomes the returned message, with a fixed fallback when it has none.
        val s = Api.login(company, user, pass)
        Store.session = s
        session = s
        online(s)
        null
    } catch (e: ApiException) { e.message } catch (e: Exception) { e.message ?: "Sign in failed" }

    /** Pull a fresh profile; drop out to sign-in if the token is rejected. */
    private fun refresh(s: Session) = lifecycleScope.launch {
        // Runs in lifecycleScope, so it is cancelled if the activity is destroyed.
        try {
            val p = Api.config(s.token)
            // Keeps the token and replaces only the profile.
            val fresh = s.copy(profile = p)
            Store.session = fresh
            session = fresh
            online(fresh)
        } catch (e: ApiException) {
            // Only an explicit auth rejection drops to sign-in; other failures keep the session.
            if (e.status == 401 || e.status == 403) {
                Toast.makeText(this@MainActivity, e.message, Toast.LENGTH_LONG).show()
                signOut()
            } else {
                // For example, a 500 keeps the old profile and still goes online; only 401 or 403
                // signs out.
                online(s)
            }
        } catch (e: Exception) {
            // A network or parse failure also goes online with the stored profile.
            online(s)
        }
    }

    /**
     * Called after each sign-in and refresh, so these three calls can run more than once for one
     * session.
     */
    private fun online(s: Session) {
        SipService.start(this)
        SipEngine.connect(s.profile)
        Push.register(this, s)
    }

    private fun signOut() {
        // Stops the engine before its service, then clears stored and in-memory session so the
        // login screen shows.
        SipEngine.disconnect()
        SipService.stop(this)
        Store.session = null
        session = null
    }
}
