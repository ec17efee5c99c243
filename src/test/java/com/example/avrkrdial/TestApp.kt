package com.example.avrkrdial

import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.avrkrdial.data.Store
import com.example.avrkrdial.sip.CallState
import com.example.avrkrdial.sip.RegState
import com.example.avrkrdial.sip.SipEngine
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.BackendStub

/** What the tests share: one backend replacement for the run, and the app started from scratch. */
object TestApp {
    /** The backend replacement from stubs/, started once; Api is pointed at it. */
    val backend: BackendStub by lazy {
        allowPatch()
        BackendStub().also { System.setProperty(API, it.start()) }
    }
    const val API = "avrkrdial.api"

    /**
     * Android's HttpURLConnection sends PATCH; the JVM's, which stands in for it here, refuses any
     * method outside its fixed list. PATCH takes TRACE's place in that list (surefire's argLine
     * opens java.net for this).
     */
    private fun allowPatch() {
        val f = java.net.HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") val methods = f.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }

    /**
     * Clears what an earlier test stored (the Store outlives one test's Application), and drops an
     * earlier test's call or line (the engine is one object for the whole run).
     */
    @Suppress("UNCHECKED_CAST")
    fun fresh() {
        backend
        Store.init(ApplicationProvider.getApplicationContext())
        Store.session = null
        (SipEngine.call as MutableStateFlow<CallState?>).value = null
        (SipEngine.reg as MutableStateFlow<RegState>).value = RegState.OFFLINE
    }

    /** SipEngine's hidden WebView, which runs sip.html on a phone. */
    val web: WebView get() = SipEngine::class.java.getDeclaredField("web").apply { isAccessible = true }.get(null) as WebView

    /** Feeds SipEngine the page's event [type] with [json], as sip.html does through the "Android" bridge. */
    fun page(type: String, json: String = "{}") {
        val bridge = shadowOf(web).getJavascriptInterface("Android")
        bridge.javaClass.getMethod("onEvent", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(bridge, type, json)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Waits until [text] shows (calls to the backend run on real threads). */
    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
        waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until nothing shows [text]. */
    fun ComposeTestRule.waitUntilGone(text: String) =
        waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Waits until the latest toast says [text]. */
    fun ComposeTestRule.waitForToast(text: String) = waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    /** Signs in on the sign-in screen with the seed's [user] and [password], company "acme". */
    fun ComposeTestRule.signIn(user: String, password: String) {
        // The company code may be prefilled from an earlier sign-in: replaced, not appended to.
        onNodeWithText("Company code").performTextReplacement("acme")
        onNodeWithText("Username or email").performTextReplacement(user)
        onNodeWithText("Password").performTextReplacement(password)
        onNodeWithText("Sign in").performClick()
    }

    /**
     * Picks the home section [section]: its chip is scrolled into view by hand (performScrollTo
     * loops until its scroll shows, which a standard test dispatcher runs only as the clock
     * advances), then tapped.
     */
    fun ComposeTestRule.openSection(section: String) {
        waitForText(section)
        val chip = onAllNodesWithText(section).onFirst()
        onNode(hasScrollAction() and hasAnyChild(hasText(section)))
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(chip.fetchSemanticsNode().positionInRoot.x - 50f, 0f) }
        mainClock.advanceTimeBy(1_000)
        chip.performClick()
    }
}
