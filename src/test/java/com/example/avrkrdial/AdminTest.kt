/*
 * Drives the admin screens of MainActivity under Robolectric as admin bob and checks both what the
 * screens show and what TestApp.backend stores. Every test starts from TestApp.fresh(). open()
 * then launches the activity, signs in and picks a section. Steps wait for text or toasts before
 * asserting, because screen coroutines resume on the rule's StandardTestDispatcher. pick() feeds a
 * file into the Upload flow: it registers content for a URI on the shadow content resolver, then
 * answers the picker request with that URI.
 */
package com.example.avrkrdial

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.avrkrdial.TestApp.openSection
import com.example.avrkrdial.TestApp.signIn
import com.example.avrkrdial.TestApp.waitForText
import com.example.avrkrdial.TestApp.waitForToast
import com.example.avrkrdial.data.Api
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor

/** The admin's company settings, as admin bob against the backend replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AdminTest {
    // Coroutines of the screens resume on the test's main thread (the default resumes them on the
    // thread that finished the call, where a Toast can't be made).
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Set only by open(), so pick() must run after open() or this lateinit read throws.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    /**
     * Runs before each test so that no test sees another test's backend changes.
     */
    @Before
    fun setUp() = TestApp.fresh()

    /** Signs in as admin bob and picks [section]. */
    private fun open(section: String) {
        app = TestApp.launch()
        compose.signIn("bob", "bob-pass")
        compose.openSection(section)
    }

    /**
     * onNodeWithText needs exactly one match, so this helper fails wherever the text shows twice.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()


    @Test
    fun teamListsPresenceAndDeletingAUserEndsTheirSignIn() {
        // A user of this test's own, so the seed's users stay for the other tests.
        val dave = JSONObject().put("id", 99).put("company", "acme").put("username", "dave").put("password", "dave-pass")
            .put("name", "Dave Temp").put("extension", "199").put("role", "agent").put("sip_password", "s")
        // Dave goes into both backend.users and the users array of the backend's data.
        TestApp.backend.users += dave
        TestApp.backend.data.getJSONArray("users").put(dave)
        // Dave's phone holds a push token: he shows online.
        TestApp.backend.pushTokens[99] = "dave-phone"
        open("Team")
        compose.waitForText("Dave Temp")
        // Requiring Online and a click action picks Dave's merged row rather than a lone text
        // node.
        compose.onNode(hasText("Dave Temp") and hasText("Online") and hasClickAction()).performClick()
        // Matched as a substring because the dialog's text adds a second line after this summary.
        compose.onNodeWithText("Ext 199 · agent · Online", substring = true).assertExists()
        click("Delete")
        compose.waitForToast("User deleted")
        // The list drops Dave only after its reload, so the test waits up to 10 s rather than
        // asserting at once.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Dave Temp").fetchSemanticsNodes().isEmpty() }
        // A refused login throws, and runCatching turns that into the failure asserted here.
        assertTrue(runCatching { runBlocking { Api.login("acme", "dave", "dave-pass") } }.isFailure)
    }

    @Test
    fun groupsAreCreatedAndEditedAndARefusedSaveShowsTheServersError() {
        open("Ring groups")
        compose.waitForText("Sales")
        // The label is matched exactly, leading spaces included.
        click("  New group")
        compose.onNodeWithText("Name").performTextReplacement("Support")
        compose.waitForText("Alice Agent (101)")
        click("Alice Agent (101)")
        compose.onNodeWithText("Ring seconds").performTextReplacement("15")
        compose.onNodeWithText("Max wait (s)").performTextReplacement("60")
        click("Save")
        // The summary reflects the three choices made: one member picked, 15 ring seconds and 60
        // max wait.
        compose.waitForText("1 member(s) · 15s rings · 60s max hold")
        compose.onNodeWithText("Alice Agent (101)").assertExists()

        // A taken name is refused and the editor stays open with the server's text.
        click("Support")
        // The set-text action singles out the editor's field, since the list row also reads
        // Support.
        compose.onNode(hasSetTextAction() and hasText("Support")).performTextReplacement("sales")
        click("Save")
        // The lowercase name clashes with the seeded Sales, and the editor shows the server's
        // refusal.
        compose.waitForText("A group named sales already exists")
        compose.onNode(hasSetTextAction() and hasText("sales")).performTextReplacement("Support desk")
        click("Save")
        // The editor closes (its field showed the new name too) and the list shows the saved name.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Support desk")
        // The newest group is the last element of the stored array.
        val g = TestApp.backend.data.getJSONArray("groups").let { it.getJSONObject(it.length() - 1) }
        assertEquals("Support desk", g.getString("name"))
        // Picking Alice Agent (101) stores her extension as a string member.
        assertEquals("[\"101\"]", g.getJSONArray("members").toString())
    }

    @Test
    fun numbersShowTheirRouteAndTheRoutingEditorSavesOrShowsTheRefusal() {
        open("Numbers")
        // The seed routes one number to the group Sales and another to ext 101.
        compose.waitForText("Rings group Sales")
        compose.onNodeWithText("Rings ext 101").assertExists()
        click("+15550122")
        click("Extension")
        // With Extension chosen, the routing editor has one editable field, so the action alone
        // finds it.
        compose.onNode(hasSetTextAction()).performTextReplacement("999")
        click("Save")
        compose.waitForText("No user has extension 999")
        compose.onNode(hasSetTextAction()).performTextReplacement("100")
        click("Save")
        compose.waitForText("Rings ext 100")

        // A group is picked by its name.
        click("+15550111")
        click("Ring group")
        compose.waitForText("Sales")
        click("Sales")
        click("Save")
        // Two rows must read Rings group Sales: the one routed there by the seed, plus +15550111.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Rings group Sales").fetchSemanticsNodes().size == 2 }
    }

    /** Answers the system picker that Upload opened with [uri], which serves [size] bytes named [name]. */
    @Suppress("DEPRECATION") // BaseCursor: the simplest stand-in for the picked file's name column.
    private fun pick(uri: Uri, name: String, size: Int) {
        // Registered before Upload is tapped, so the resolver can answer as soon as the screen
        // reads the URI.
        app.onActivity { a ->
            shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { ByteArray(size).inputStream() }
            // The cursor returns name for any column and reports a first row, which is all the
            // name lookup needs.
            shadowOf(a.contentResolver).setCursor(uri, object : BaseCursor() {
                override fun moveToFirst() = true
                override fun getString(columnIndex: Int) = name
                override fun close() {}
            })
        }
        // The tap should record a request for an activity result, which the next block reads.
        click("  Upload")
        app.onActivity { a ->
            val req = shadowOf(a).nextStartedActivityForResult
            assertEquals("audio/*", req.intent.type)
            // Answers RESULT_OK with the picked URI as the intent's data.
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test
    fun holdMusicUploadsAPickedFileRefusesOneOver15MbAndDeletes() {
        open("Hold music")
        compose.waitForText("Calm piano")
        compose.onNodeWithText("2.0 MB").assertExists()
        // 15 × 1024 × 1024 + 1 = 15,728,641 bytes, one byte over the limit.
        pick(Uri.parse("content://test.files/big.mp3"), "Big.mp3", 15 * 1024 * 1024 + 1)
        compose.waitForToast("File too large (max 15 MB)")
        pick(Uri.parse("content://test.files/ocean.mp3"), "Ocean waves.mp3", 1024)
        compose.waitForToast("Hold music added")
        // Stored under the file's name without its extension, with the size sent.
        val added = TestApp.backend.data.getJSONArray("moh").getJSONObject(1)
        assertEquals("Ocean waves" to 1024, added.getString("name") to added.getInt("size"))
        compose.waitForText("Ocean waves")
        // The refused file never reaches the list.
        compose.onAllNodesWithText("Big").assertCountEquals(0)
        // Each file's delete button is found by its content description, which holds the file's
        // name.
        compose.onNodeWithContentDescription("Delete Ocean waves").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Ocean waves").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun hoursAreShownAndSavedAndARefusedSaveToastsTheServersError() {
        open("Hours")
        compose.waitForText("09:00")
        click("Sat")
        // Sat is switched on, then the end is set to 08:00, before the 09:00 start, so the server
        // refuses the save.
        compose.onNodeWithText("18:00").performTextReplacement("08:00")
        click("Save")
        compose.waitForToast("End must be after start")
        compose.onNodeWithText("08:00").performTextReplacement("17:30")
        click("Save")
        compose.waitForToast("Working hours saved")
        val h = TestApp.backend.data.getJSONObject("hours")
        // Sat is now stored after the five weekdays.
        assertEquals("[\"mon\",\"tue\",\"wed\",\"thu\",\"fri\",\"sat\"]", h.getJSONArray("days").toString())
        assertEquals("17:30", h.getString("end"))
    }
}
