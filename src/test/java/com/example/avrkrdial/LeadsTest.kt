package com.example.avrkrdial

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import com.example.avrkrdial.TestApp.page
import com.example.avrkrdial.TestApp.signIn
import com.example.avrkrdial.TestApp.waitForText
import com.example.avrkrdial.TestApp.waitUntilGone
import com.example.avrkrdial.sip.SipEngine
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import stubs.objs

/** Leads and the power dialer, through MainActivity against the backend replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LeadsTest {
    // Coroutines of the screens resume on the main thread, as on a phone (Toasts need it).
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val data get() = TestApp.backend.data
    private lateinit var saved: Map<String, String>

    @Before
    fun setUp() {
        TestApp.fresh()
        saved = listOf("campaigns", "leads").associateWith { data.getJSONArray(it).toString() }
    }

    // Puts back the records a test changed (in place: other areas read the same arrays), and ends
    // any call and the line's registration.
    @After
    fun tearDown() {
        synchronized(TestApp.backend) {
            saved.forEach { (k, v) -> data.getJSONArray(k).let { a -> while (a.length() > 0) a.remove(0); JSONArray(v).objs().forEach(a::put) } }
        }
        endCall()
        page("reg", """{"state":"unregistered"}""")
    }

    /** The far end answers and hangs up; the ended call clears after its 1.5 s. */
    private fun endCall() {
        page("call", """{"state":"active"}""")
        page("call", """{"state":"ended","cause":"BYE"}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    private fun lead(id: Int) = data.getJSONArray("leads").objs().first { it.getInt("id") == id }
    private fun contact(id: Int): JSONObject =
        data.getJSONArray("campaigns").objs().flatMap { it.getJSONArray("contacts").objs() }.first { it.getInt("id") == id }

    private fun openAs(user: String, name: String, section: String) {
        TestApp.launch()
        compose.signIn(user, "$user-pass")
        compose.waitForText(name)
        compose.onNodeWithText(section).performClick()
    }

    /** Starts the campaign on a registered line and waits for its first contact's call. */
    private fun startDialing(first: String) {
        compose.waitForText("2 numbers left")
        // Dialing needs a registered line.
        compose.onNodeWithText("Start").assertIsNotEnabled()
        page("reg", """{"state":"registered"}""")
        compose.onNodeWithText("Start").performClick()
        compose.waitForText(first)
        compose.onNodeWithText("Calling in", substring = true).assertExists()
    }

    @Test
    fun anAgentsLeadChangesStatusShowsItsTranscriptPlaysItsRecordingAndCalls() {
        openAs("alice", "Alice Agent", "Leads")
        compose.waitForText("Eve Shaw")
        // Only her own leads: Frank Li is Bob's.
        compose.onNodeWithText("Frank Li").assertDoesNotExist()
        compose.onNodeWithText("Won").performClick()
        compose.waitForText("Assigned: Alice Agent · Won")
        assertEquals("won", lead(21).getString("status"))

        compose.onNodeWithText("Transcript").performClick()
        compose.waitForText("Yes, I'd like a quote for two more seats.")
        Espresso.pressBack()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Call transcript").fetchSemanticsNodes().isEmpty() }

        // The player plays once the recording is downloaded.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        compose.onNodeWithContentDescription("Play recording").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Pause recording")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Call").performClick()
        compose.waitUntil(5_000) { SipEngine.call.value != null }
        assertEquals("+15550103", SipEngine.call.value!!.number)
    }

    @Test
    fun anAdminSeesTheCompanysLeadsAndAssignsOneToATeamMember() {
        openAs("bob", "Bob Admin", "Leads")
        compose.waitForText("Frank Li")
        compose.onNodeWithText("Eve Shaw").assertExists()
        // Admins assign; the status buttons are the agents'.
        compose.onNodeWithText("Won").assertDoesNotExist()
        compose.onAllNodesWithText("Assign")[1].performClick()
        compose.waitForText("Alice Agent (101)")
        compose.onNodeWithText("Alice Agent (101)").performClick()
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Assigned to Alice Agent" }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Assigned: Alice Agent", substring = true).fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Assign to").assertDoesNotExist()
        assertEquals(1, lead(22).getInt("assigned_to"))
    }

    @Test
    fun thePowerDialerCallsEachNumberSavesItsOutcomeAndFinishes() {
        openAs("alice", "Alice Agent", "Power dialer")
        startDialing("Carol Diaz")
        // Stop leaves the number pending: the next start begins with it again.
        compose.onNodeWithText("Stop").performClick()
        compose.onNodeWithText("Start").performClick()
        compose.waitForText("Carol Diaz")
        compose.waitUntil(10_000) { SipEngine.call.value != null }
        assertEquals("+15550101", SipEngine.call.value!!.number)

        // The call screen takes the screen; back home, on its section, the dialer asks how the call went.
        compose.waitUntilGone("Power dialer")
        endCall()
        compose.waitForText("How did the call go?")
        compose.onNodeWithText("Interested").performClick()
        compose.onNodeWithText("Notes").performTextInput("Wants a quote")
        compose.onNodeWithText("Save and next").performClick()
        compose.waitForText("Dan Ortiz")
        assertEquals("interested", contact(11).getString("disposition"))
        assertEquals("Wants a quote", contact(11).getString("notes"))
        // The interested outcome made a lead for the agent.
        assertTrue(data.getJSONArray("leads").objs().any {
            it.getString("phone") == "+15550101" && it.getString("lead_interest") == "interested" && it.getInt("assigned_to") == 1
        })

        compose.onNodeWithText("Skip").performClick()
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Spring renewals: all numbers done" }
        compose.waitForText("No numbers to dial")
        assertEquals("no_answer", contact(12).getString("disposition"))
    }

    @Test
    fun aSkipWhoseReportFailsStillMovesOnAndAFailedResultKeepsThePrompt() {
        openAs("alice", "Alice Agent", "Power dialer")
        startDialing("Carol Diaz")
        // Carol got her result elsewhere meanwhile: the skip's report is refused, yet Dan follows.
        synchronized(TestApp.backend) { contact(11).put("status", "done") }
        compose.onNodeWithText("Skip").performClick()
        compose.waitForText("Dan Ortiz")
        compose.waitUntil(10_000) { SipEngine.call.value != null }
        endCall()
        compose.waitForText("How did the call go?")
        compose.onNodeWithText("No answer").performClick()

        // The server can't be reached: the prompt stays, with what was chosen, to be sent again.
        val api = System.getProperty(TestApp.API)
        System.setProperty(TestApp.API, "http://127.0.0.1:1")
        try {
            compose.onNodeWithText("Save and next").performClick()
            compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Can't reach the server. Check your internet connection." }
        } finally { System.setProperty(TestApp.API, api) }
        compose.onNodeWithText("How did the call go?").assertExists()
        assertEquals("pending", contact(12).getString("status"))
        compose.onNodeWithText("Save and next").performClick()
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Spring renewals: all numbers done" }
        assertEquals("no_answer", contact(12).getString("disposition"))
    }
}
