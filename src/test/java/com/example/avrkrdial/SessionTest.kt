/*
 * Drives MainActivity under Robolectric against the backend stub to check sign-in and the session:
 * when the button is enabled, the server's error text, sign-out, resuming a stored session, and
 * how Refresh handles an unreachable server versus a revoked token. Each test starts from
 * TestApp.fresh(), which clears Store.session, then launches the activity and waits for texts,
 * because backend calls run on real threads. Some tests store a real login's session before
 * launching, so the app starts signed in. Assertions check both the screen and Store.session.
 */
package com.example.avrkrdial

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.avrkrdial.TestApp.signIn
import com.example.avrkrdial.TestApp.waitForText
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.data.Profile
import com.example.avrkrdial.data.Store
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Sign-in and the session, through MainActivity against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * An empty rule starts no activity, so each test launches MainActivity itself through
     * TestApp.launch().
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Resets the Store and the SIP engine's state, which outlive a single test.
     */
    @Before
    fun setUp() = TestApp.fresh()

    @Test
    fun startsOnSignInWithSignInDisabledUntilEveryFieldIsFilled() {
        TestApp.launch()
        // Disabled while every field is empty; it stays disabled until all three fields hold
        // non-blank text.
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onNodeWithText("Company code").performTextInput("acme")
        compose.onNodeWithText("Username or email").performTextInput("alice")
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        // Whitespace alone does not count as a password.
        compose.onNodeWithText("Password").performTextInput("  ")
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onNodeWithText("Password").performTextInput("x")
        compose.onNodeWithText("Sign in").assertIsEnabled()
    }

    @Test
    fun signInOpensHomeAndAWrongPasswordShowsTheServersError() {
        TestApp.launch()
        compose.onNodeWithText("Forgot company code or password?").performClick()
        compose.onNodeWithText("Get help signing in").assertExists()
        // The help dialog has to be dismissed first, or it would cover the sign-in fields.
        compose.onNodeWithText("OK", ignoreCase = true).performClick()

        compose.signIn("alice", "wrong")
        compose.waitForText("Wrong company code, username or password")
        compose.onNodeWithText("Sign in").assertExists()
        // A failed sign-in must store no session.
        assertNull(Store.session)

        compose.onNodeWithText("Password").performTextInput("-pass")
        compose.onNodeWithText("wrong", substring = true).assertExists()
    }

    @Test
    fun signInThenSignOutReturnsToSignInWithTheCompanyCodePrefilled() {
        TestApp.launch()
        compose.signIn("alice", "alice-pass")
        compose.waitForText("Ext 101", substring = true)
        compose.onNodeWithText("Alice Agent").assertExists()
        assertEquals("101", Store.session?.profile?.extension)

        compose.onNodeWithText("Sign out").performClick()
        compose.waitForText("Sign in")
        assertNull(Store.session)
        compose.onNodeWithText("acme").assertExists()
    }

    @Test
    fun aStoredSessionOpensHomeAndRefreshesTheProfile() {
        // Signs in through Api directly, so the stored session carries a token the stub accepts.
        val s = runBlocking { Api.login("acme", "alice", "alice-pass") }
        // The stored profile is older than the server's: it has another name.
        val old = Profile(org.json.JSONObject(s.profile.json.toString()).apply { getJSONObject("user").put("name", "Old Name") })
        // The app starts from this stale copy, so showing "Alice Agent" proves the profile was
        // fetched again.
        Store.session = s.copy(profile = old)
        TestApp.launch()
        compose.waitForText("Alice Agent")
        assertEquals("Alice Agent", Store.session?.profile?.name)
    }

    @Test
    fun aRevokedTokenReturnsToSignInButAnUnreachableServerKeepsTheSession() {
        Store.session = runBlocking { Api.login("acme", "alice", "alice-pass") }
        TestApp.launch()
        compose.waitForText("Alice Agent")

        // The server can't be reached: the session stays.
        val api = System.getProperty(TestApp.API)
        // Nothing listens on port 1 of the loopback address, so the refresh call fails to connect.
        System.setProperty(TestApp.API, "http://127.0.0.1:1")
        try {
            compose.onNodeWithText("Refresh").performClick()
            // The request runs on a real thread, so the test sleeps before idling Compose.
            Thread.sleep(500)
            compose.waitForIdle()
        } finally { System.setProperty(TestApp.API, api) }
        // A connection failure leaves the user signed in.
        compose.onNodeWithText("Alice Agent").assertExists()

        // The server no longer knows the token: its message shows and sign-in returns.
        TestApp.backend.revokeTokens()
        compose.onNodeWithText("Refresh").performClick()
        compose.waitForText("Sign in")
        // The toast text comes from the app's own message, and Store.session is cleared too.
        assertEquals("Session expired. Sign in again.", ShadowToast.getTextOfLatestToast())
        assertNull(Store.session)
    }
}
