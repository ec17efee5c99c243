/*
 * Home-screen tests for every user, run under Robolectric through MainActivity against TestApp's
 * backend. Each test signs in with open(), picks a section, and then checks the rendered text and
 * content descriptions. Some tests also check what reached SipEngine or the WebView's JavaScript.
 * A test that edits shared backend records, the API address or push tokens puts them back in a
 * finally block, because the backend outlives the test. tearDown ends any call and unregisters the
 * line, so SipEngine starts idle each time.
 */
package com.example.avrkrdial

import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.example.avrkrdial.TestApp.openSection
import com.example.avrkrdial.TestApp.page
import com.example.avrkrdial.TestApp.signIn
import com.example.avrkrdial.TestApp.waitForText
import com.example.avrkrdial.TestApp.waitForToast
import com.example.avrkrdial.TestApp.waitUntilGone
import com.example.avrkrdial.sip.SipEngine
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.objs
import java.io.File
import java.io.IOException
import java.time.Duration

/** Home for every user, through MainActivity against the backend replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    // Effects run on the main thread, as on a phone (the default resumes them where a call ended).
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Resets the backend data before every test.
     */
    @Before
    fun setUp() = TestApp.fresh()

    // The engine outlives a test: the call is ended and the line unregistered, as the page would.
    @After
    fun tearDown() {
        // Only a live call is ended; unregistering is sent unconditionally.
        if (SipEngine.call.value != null) page("call", """{"state":"ended"}""")
        page("reg", """{"state":"unregistered"}""")
        // Lets the main looper run the work posted by those state changes before the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /**
     * Returns the scenario so that a test can reach the activity or move its lifecycle, as the
     * background-calls test does.
     */
    private fun open(user: String, password: String, section: String): ActivityScenario<MainActivity> {
        val scenario = TestApp.launch()
        compose.signIn(user, password)
        compose.openSection(section)
        return scenario
    }



    @Test
    fun recentsShowTheServersCallsPlayARecordingOpenATranscriptAndCallBack() {
        // Every media source prepares with a 500 ms duration and no preparation delay, so playback
        // starts right after the download.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        open("alice", "alice-pass", "Recents")
        compose.waitForText("Carol Diaz")
        compose.onNodeWithContentDescription("Outgoing call").assertExists()
        // The row text combines the number and the duration around " · "; the two substring checks
        // match each side.
        compose.onNodeWithText("+15550101 · ", substring = true).assertExists()
        compose.onNodeWithText(" · 2:05", substring = true).assertExists()
        compose.onNodeWithText("Positive").assertExists()
        // A missed call shows no duration.
        compose.onNodeWithContentDescription("Missed call").assertExists()
        // Zero matches for "0:00" means the missed call shows no duration at all rather than a
        // zero one.
        compose.onAllNodesWithText("0:00", substring = true).assertCountEquals(0)
        // Only the recorded call plays, only the transcribed one has a transcript.
        compose.onAllNodesWithContentDescription("Play recording").assertCountEquals(1)
        compose.onAllNodesWithContentDescription("Transcript").assertCountEquals(1)

        compose.onNodeWithContentDescription("Play recording").performClick()
        // The play button turning into "Pause recording" shows that the downloaded file was
        // prepared and started.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Pause recording").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("Transcript").performClick()
        compose.waitForText("Carol renews for another year.")
        compose.onNodeWithText("Yes, please renew it for another year.").assertExists()
        Espresso.pressBack()
        // Back closes the transcript screen, whose "Call analysis" text must then be gone.
        compose.waitUntilGone("Call analysis")

        // The call tap only dials once the page is ready and the line is registered.
        page("ready", "{}")
        page("reg", """{"state":"registered"}""")
        compose.onNodeWithText("Carol Diaz").performClick()
        assertEquals("+15550101", SipEngine.call.value?.number)
        // Runs the posted work so that the dial reaches the WebView as a call(...) script.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("""call("+15550101")""", shadowOf(TestApp.web).lastEvaluatedJavascript)
    }

    @Test
    fun aFailedLoadKeepsTheStoredHistoryAndSaysWhyAsDoContactsAndAMissingRecording() {
        open("alice", "alice-pass", "Recents")
        compose.waitForText("Carol Diaz")
        // The recording is gone from the server by the time it is played.
        val carol = TestApp.backend.data.getJSONArray("calls").objs().first { it.getString("name") == "Carol Diaz" }
        // The finally block restores the flag, because the backend's call record outlives this
        // test.
        carol.put("recording", false)
        try {
            compose.onNodeWithContentDescription("Play recording").performClick()
            compose.waitForToast("No recording for this call")
        } finally { carol.put("recording", true) }
        compose.onNodeWithContentDescription("Play recording").assertExists()
        // A downloaded recording that can't be played says so, and its button plays again.
        val rec = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "rec-${"/recordings/${carol.getString("uniqueid")}".hashCode()}.wav")
        ShadowMediaPlayer.addException(DataSource.toDataSource(rec.path), IOException("Prepare failed."))
        compose.onNodeWithContentDescription("Play recording").performClick()
        // The IOException's message is shown as the toast, and the button goes back to Play.
        compose.waitForToast("Prepare failed.")
        compose.onNodeWithContentDescription("Play recording").assertExists()

        val api = System.getProperty(TestApp.API)
        // Nothing listens on port 1 of localhost, so every request fails to connect until the
        // finally block puts the real address back.
        System.setProperty(TestApp.API, "http://127.0.0.1:1")
        try {
            compose.openSection("Contacts")
            compose.waitForText("Couldn't load contacts")
            compose.openSection("Recents")
            // Recents reports the failure as a toast, unlike the inline message shown on Contacts.
            compose.waitForToast("Can't reach the server. Check your internet connection.")
        } finally { System.setProperty(TestApp.API, api) }
        // The history loaded earlier is still listed after the failed reload.
        compose.onNodeWithText("Carol Diaz").assertExists()
    }

    @Test
    fun contactsShowPresenceAndATapCallsTheExtensionOnlyWhileRegistered() {
        // Keeps the previous entry under key 2 so the finally block can restore it, or remove the
        // key if there was none.
        val before = TestApp.backend.pushTokens[2]
        // Bob's phone has registered for pushes: he counts as online.
        TestApp.backend.pushTokens[2] = "bob-device"
        try {
            open("alice", "alice-pass", "Contacts")
            compose.waitForText("Bob Admin")
            compose.onNodeWithText("Ext 100 · Online").assertExists()
            // Alice is only in the header, not in her own directory.
            compose.onAllNodesWithText("Alice Agent").assertCountEquals(1)

            // With a failed registration a tap must not start a call.
            page("reg", """{"state":"failed","cause":"Forbidden"}""")
            compose.onNodeWithText("Bob Admin").performClick()
            assertNull(SipEngine.call.value)
            page("reg", """{"state":"registered"}""")
            compose.onNodeWithText("Bob Admin").performClick()
            // A contact tap dials the extension, "100", not a phone number.
            assertEquals("100", SipEngine.call.value?.number)
        } finally {
            if (before == null) TestApp.backend.pushTokens.remove(2) else TestApp.backend.pushTokens[2] = before
        }
    }

    @Test
    fun insightsCountTheUsersCallsOverTheChosenRangeAndAdminsSeeTheirTeam() {
        open("alice", "alice-pass", "Insights")
        // Alice talked 2:05 and 0:42, 2 whole minutes; her positive call shows the sentiment strip.
        compose.waitForText("last 7 days")
        compose.onNodeWithText("2m").assertExists()
        compose.onNodeWithText("POSITIVE").assertExists()
        // Switching the range reloads the stats and relabels both the summary and the calls tile.
        compose.onNodeWithText("30 days").performClick()
        compose.waitForText("last 30 days")
        compose.onNodeWithText("CALLS · 30D").assertExists()

        compose.onNodeWithText("Sign out").performClick()
        compose.signIn("bob", "bob-pass")
        compose.openSection("Insights")
        // The company: 2 users of the license's 5, everyone's 528 s of talk, each member ranked.
        compose.waitForText("2/5")
        compose.onNodeWithText("8m").assertExists()
        compose.onNodeWithText("until 2027-03-31").assertExists()
        compose.onNodeWithText("Alice Agent (101)").assertExists()
        compose.onNodeWithText("Bob Admin (100)").assertExists()
    }

    @Test
    fun changePasswordRefusesAWrongCurrentPasswordAndTheNewOneSignsIn() {
        // Alice's backend record is kept so that the finally block can reset her password for the
        // tests that follow.
        val alice = TestApp.backend.users.first { it.getString("username") == "alice" }
        try {
            open("alice", "alice-pass", "Account")
            compose.onNodeWithText("Change password").performClick()
            compose.onNodeWithText("Current password").performTextReplacement("wrong")
            compose.onNodeWithText("New password").performTextReplacement("alice-new")
            compose.onNodeWithText("Save").performClick()
            // A wrong current password leaves the dialog open with an inline error.
            compose.waitForText("Current password is wrong")

            compose.onNodeWithText("Current password").performTextReplacement("alice-pass")
            compose.onNodeWithText("Save").performClick()
            compose.waitForToast("Password changed")
            // A successful save shows a toast and closes the dialog.
            compose.waitUntilGone("Current password")

            compose.onNodeWithText("Sign out").performClick()
            compose.signIn("alice", "alice-pass")
            // The old password is refused after the change, and only the new one signs in.
            compose.waitForText("Wrong company code, username or password")
            compose.signIn("alice", "alice-new")
            compose.waitForText("Recents")
        } finally { alice.put("password", "alice-pass") }
    }

    @Test
    fun theHomeOffersBackgroundCallsUntilTheAppIsExempt() {
        val scenario = open("alice", "alice-pass", "Account")
        compose.onNodeWithText("Allow background calls").performClick()
        compose.onNodeWithText("Allow").performClick()
        // generateSequence drains every intent started so far until nextStartedActivity returns
        // null, then checks that the battery-optimization request is among them.
        scenario.onActivity { a ->
            val started = generateSequence { shadowOf(a).nextStartedActivity }.map { it.action }.toList()
            assertTrue(started.toString(), Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in started)
            // The user allows it in the settings, then comes back.
            shadowOf(a.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(a.packageName, true)
        }
        // Stepping back to STARTED and then RESUMED replays a return from settings; the test
        // expects the resume to make the home check the exemption again.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntilGone("Allow background calls")
        // Once the offer is gone, the rest of the Account section is still shown.
        compose.onNodeWithText("Change password").assertExists()
    }
}
