/*
 * UI tests for the admin's Campaigns and Live calls sections, run under Robolectric against the
 * in-process backend that TestApp sets up. Each test seeds or edits campaigns in the backend's
 * JSON, drives the screens through the compose rule, and then checks two things: the text on the
 * cards and the records the backend stored. setUp records which campaign ids existed after
 * TestApp.fresh(). tearDown uses that list to drop campaigns a test created, then ends any SIP
 * call and unregisters the line, so the next test starts from the seeded state.
 */
package com.example.avrkrdial

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.example.avrkrdial.TestApp.openSection
import com.example.avrkrdial.TestApp.page
import com.example.avrkrdial.TestApp.signIn
import com.example.avrkrdial.TestApp.waitForText
import com.example.avrkrdial.TestApp.waitForToast
import com.example.avrkrdial.TestApp.waitUntilGone
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.sip.SipEngine
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.objs
import java.time.Duration

/** The admin's campaigns and live calls, as admin bob against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class CampaignsTest {
    // Effects on a standard test dispatcher, as on the main thread in the app: after a request, a
    // coroutine resumes on the test's main thread (where toasts can be made), not on the IO thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Reads the backend's array again on every access, so it always sees the array that the
     * current TestApp.fresh() left in place.
     */
    private val campaigns get() = TestApp.backend.data.getJSONArray("campaigns")
    /**
     * Ids present right after setUp; tearDown keeps exactly these and removes every other
     * campaign.
     */
    private lateinit var seeded: List<Long>

    @Before
    fun setUp() {
        TestApp.fresh()
        // Must run after fresh(), or the ids would come from the previous test's data.
        seeded = campaigns.objs().map { it.getLong("id") }
    }

    // The backend and the engine outlive a test: campaigns a test made are dropped, the call ended
    // and the line unregistered, as the page would.
    @After
    fun tearDown() {
        // The index is looked up again for each removal, because each remove shifts the entries
        // behind it.
        campaigns.objs().filter { it.getLong("id") !in seeded }.forEach { campaigns.remove(campaigns.objs().indexOf(it)) }
        if (SipEngine.call.value != null) page("call", """{"state":"ended"}""")
        page("reg", """{"state":"unregistered"}""")
        // Two seconds of main-looper time let delayed work posted by the ended call and the
        // unregistration run before the next test starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /**
     * Passwords follow the "<user>-pass" pattern of the seeded users; the "Recents" wait marks the
     * home as loaded after sign-in.
     */
    private fun signIn(user: String = "bob") {
        TestApp.launch()
        compose.signIn(user, "$user-pass")
        compose.waitForText("Recents")
    }

    private fun open(section: String) = compose.openSection(section)
    /**
     * onNodeWithText fails when the text is on more than one node, so names shown twice (card and
     * dialog) are reached with onAllNodesWithText(...).onFirst() instead.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /** Waits until the card of campaign [name] shows [status]. */
    private fun shows(name: String, status: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(name) and hasText(status)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Answers null once the campaign is deleted, which the delete tests assert.
     */
    private fun stored(name: String) = campaigns.objs().firstOrNull { it.getString("name") == name }

    /** A campaign made through the server as another admin session would; answers its id. */
    private fun made(name: String): Long = runBlocking {
        // A separate login gives its own token, so this campaign is created outside the app's
        // session. It is called before signIn so that the list's first load already contains it.
        val s = Api.login("acme", "bob", "bob-pass")
        JSONObject(Api.send(s.token, "POST", "/company/campaigns",
            JSONObject().put("name", name).put("mode", "agents").put("numbers", JSONArray().put("+15550150")))).getLong("id")
    }

    @Test
    fun listShowsComputedProgressAndANewCampaignAddsItsValidNumbers() {
        // Expects the seeded campaign's counts to be derived: 1 of 3 contacts done with 2 still
        // queued, alongside its hot and interested counts.
        signIn()
        open("Campaigns")
        compose.waitForText("1/3 done · 2 queued · 1 hot · 1 interested")
        compose.onNodeWithText("Incoming").assertExists()
        click("New campaign")
        compose.onNodeWithText("Name").performTextReplacement("Autumn push")
        click("AI")
        // One valid spaced number, one invalid line and one plain number: the spaces are stripped
        // ("+1 555 0111" becomes "+15550111"), the middle line is skipped, giving 2 added and 1
        // skipped.
        compose.onNodeWithText("Numbers, one a line").performTextReplacement("+1 555 0111\nnot a number\n+15550112")
        click("Create")
        compose.waitForToast("2 numbers added, 1 skipped (invalid)")
        compose.waitForText("0/2 done · 2 queued · 0 hot · 0 interested")
        val c = stored("Autumn push")!!
        assertEquals("ai", c.getString("mode"))
        // Only the two valid numbers are stored, in the order they were entered.
        assertEquals(listOf("+15550111", "+15550112"), c.getJSONArray("contacts").objs().map { it.getString("phone") })
    }

    @Test
    fun aNewAgentsCampaignReachesTheCompanysAgentsPowerDialer() {
        signIn()
        open("Campaigns")
        click("New campaign")
        compose.onNodeWithText("Name").performTextReplacement("Autumn calls")
        compose.onNodeWithText("Numbers, one a line").performTextReplacement("+15550121")
        click("Create")
        compose.waitForToast("1 numbers added")
        click("Sign out")
        compose.waitForText("Sign in")
        compose.signIn("alice", "alice-pass")
        compose.openSection("Power dialer")
        // hasAnySibling ties the "1 numbers left" count to this campaign's row rather than to any
        // other row.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Autumn calls") and hasAnySibling(hasText("1 numbers left"))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun openingACampaignPausesResumesAndDeletesIt() {
        made("Winter leads")
        signIn()
        open("Campaigns")
        compose.waitForText("Winter leads")
        click("Winter leads")
        // Tapping the card opens its dialog; each status change is checked both on the card and in
        // the backend's record.
        click("Pause")
        shows("Winter leads", "Paused")
        assertEquals("paused", stored("Winter leads")!!.getString("status"))
        click("Winter leads")
        click("Resume")
        shows("Winter leads", "Active")
        assertEquals("active", stored("Winter leads")!!.getString("status"))
        click("Winter leads")
        click("Delete")
        compose.waitUntilGone("Winter leads")
        assertEquals(null, stored("Winter leads"))
    }

    @Test
    fun aLongPressSelectsOutboundCampaignsForBulkPauseActivateAndDelete() {
        made("Bulk A"); made("Bulk B")
        signIn()
        open("Campaigns")
        compose.waitForText("Bulk B")
        // An incoming campaign can't start a selection.
        compose.onNodeWithText("Front desk").performTouchInput { longClick() }
        // "New campaign" is still there, meaning the long press did not switch the top bar into
        // selection mode.
        compose.onNodeWithText("New campaign").assertExists()
        // Tapping an incoming one ends a selection, dropping its picks: the next one starts afresh.
        compose.onNodeWithText("Bulk A").performTouchInput { longClick() }
        click("Front desk")
        compose.onNodeWithText("Bulk B").performTouchInput { longClick() }
        click("Pause")
        shows("Bulk B", "Paused")
        // Bulk A was picked before the tap on Front desk ended that selection, so Pause reached
        // Bulk B only.
        assertEquals("active", stored("Bulk A")!!.getString("status"))
        compose.onNodeWithText("Bulk A").performTouchInput { longClick() }
        click("Bulk B")
        click("Pause")
        // After a bulk action the selection ends and the normal top bar with "New campaign"
        // returns.
        compose.waitForText("New campaign")
        shows("Bulk A", "Paused"); shows("Bulk B", "Paused")
        compose.onNodeWithText("Bulk A").performTouchInput { longClick() }
        click("Activate")
        shows("Bulk A", "Active")
        // Activate changed only the long-pressed Bulk A; Bulk B stays paused.
        assertEquals(listOf("active", "paused"), listOf("Bulk A", "Bulk B").map { stored(it)!!.getString("status") })
        compose.onNodeWithText("Bulk A").performTouchInput { longClick() }
        click("Bulk B")
        click("Delete")
        compose.waitUntilGone("Bulk A"); compose.waitUntilGone("Bulk B")
        // The incoming campaign could never be selected, so the bulk delete left it active.
        assertEquals("active", stored("Front desk")!!.getString("status"))
    }

    @Test
    fun aFailedChangeShowsTheServersErrorAndKeepsTheList() {
        // The id of "Kept one" is not needed; it is only deleted through the UI.
        val stale = made("Stale one"); made("Kept one"); val later = made("Stale two")
        signIn()
        open("Campaigns")
        compose.waitForText("Stale two")
        // Another admin deletes campaigns behind this screen's back.
        val other = runBlocking { Api.login("acme", "bob", "bob-pass") }.token
        runBlocking { Api.send(other, "DELETE", "/company/campaigns/$stale") }
        // Selection order is Kept one first, then the deleted Stale one, so the pause succeeds
        // once before it fails.
        compose.onNodeWithText("Kept one").performTouchInput { longClick() }
        click("Stale one")
        click("Pause")
        compose.waitForToast("Campaign not found")
        // The change before the failure stands; the reload drops the deleted one and keeps the rest.
        compose.waitUntilGone("Stale one")
        shows("Kept one", "Paused")
        // A seeded campaign that was not selected survives the reload.
        compose.onNodeWithText("Spring renewals").assertExists()

        // Second case: a failure from the single-campaign dialog rather than from a bulk action.
        runBlocking { Api.send(other, "DELETE", "/company/campaigns/$later") }
        click("Stale two")
        // Clears the earlier "Campaign not found" toast so that it cannot satisfy the next wait.
        ShadowToast.reset()
        click("Pause")
        compose.waitForToast("Campaign not found")
        // The dialog stays open over the same list.
        compose.onNodeWithText("Pause").assertExists()
        // The name appears both in the open dialog and on the list card, so the first match is
        // taken.
        compose.onAllNodesWithText("Stale two").onFirst().assertExists()
        compose.onNodeWithText("Spring renewals").assertExists()
    }

    @Test
    fun anAgentSeesNeitherSection() {
        signIn("alice")
        compose.onNodeWithText("Account").assertExists()
        compose.onNodeWithText("Campaigns").assertDoesNotExist()
        compose.onNodeWithText("Live calls").assertDoesNotExist()
    }

    @Test
    fun liveCallsListenWhisperAndBargeDialTheAnsweredCallsExtension() {
        signIn()
        open("Live calls")
        // substring because the row holds more text than the caller's state.
        compose.waitForText("Talking with +15550102", substring = true)
        compose.onNodeWithText("Alice Agent (101)").assertExists()
        compose.onNodeWithText("Ringing +15550104", substring = true).assertExists()
        // The line is still connecting: nothing can be monitored yet.
        compose.onAllNodesWithText("Listen").onFirst().assertIsNotEnabled()
        page("reg", """{"state":"registered"}""")
        // Each button dials its code followed by the agent's extension shown in the row: Whisper
        // on Alice's call (101) dials "*223101".
        for ((label, code) in listOf("Listen" to "*222", "Whisper" to "*223", "Barge" to "*224")) {
            // Only the answered call (first) can be monitored, and only while no call of ours is up.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(label) and isEnabled()).fetchSemanticsNodes().size == 1 }
            // The second row is the ringing call, which stays disabled even while the line is
            // registered.
            compose.onAllNodesWithText(label)[1].assertIsNotEnabled()
            compose.onAllNodesWithText(label).onFirst().assertIsEnabled().performClick()
            assertEquals("${code}101", SipEngine.call.value?.number)
            // Placing the call opens the call screen; Minimize returns to the home, where Live
            // calls is opened again.
            compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Minimize")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Minimize").performClick()
            open("Live calls")
            compose.waitForText(label)
            // While our own call is up, even the answered call's button is disabled.
            compose.onAllNodesWithText(label).onFirst().assertIsNotEnabled()
            page("call", """{"state":"ended"}""")
            // Ending the call and idling clears it before the next label is tried.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
    }

    @Test
    fun theLiveTranscriptGrowsWhileTheCallIsUp() {
        // Removes the backend's stored transcript entry under live-1 before sign-in; the test then
        // waits for each line to appear in turn.
        TestApp.backend.data.getJSONObject("transcripts").remove("live-1")
        signIn()
        open("Live calls")
        compose.waitForText("Live transcript")
        click("Live transcript")
        compose.waitForText("Alice Agent ↔ Dan Ortiz")
        compose.waitForText("Hi Dan, this is Alice about your renewal.")
        compose.waitForText("Oh hi, yes, I was meaning to call you.")
    }
}
