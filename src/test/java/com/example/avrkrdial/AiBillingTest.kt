package com.example.avrkrdial

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.avrkrdial.TestApp.openSection
import com.example.avrkrdial.TestApp.signIn
import com.example.avrkrdial.TestApp.waitForText
import com.example.avrkrdial.TestApp.waitUntilGone
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.markInvoicePaid
import stubs.objs

/** The admin's AI tools and billing, through MainActivity as the admin bob. */
@RunWith(RobolectricTestRunner::class)
class AiBillingTest {
    // Coroutines of the screens resume on the test's main thread, as on a phone (the default
    // resumes them on the thread that finished the call).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val backend get() = TestApp.backend

    @Before
    fun setUp() = TestApp.fresh()

    /** The stored tools named [name]. */
    private fun stored(name: String) =
        synchronized(backend) { backend.data.getJSONArray("ai_tools").objs().filter { it.getString("name") == name } }

    /** The text field showing [text] (a list row may show the same text). */
    private fun field(text: String) = compose.onNode(hasSetTextAction() and hasText(text))

    private fun signInAsBob() {
        compose.signIn("bob", "bob-pass")
        compose.waitForText("Billing")
    }

    private fun openAiTools() {
        TestApp.launch()
        signInAsBob()
        compose.openSection("AI tools")
        compose.waitForText("lookup_order")
    }

    private fun openBilling() {
        compose.onNodeWithText("Billing").performClick()
        compose.waitForText("Billing & invoices")
    }

    /**
     * Taps the editor's [button] where it sits, below the fold of the sheet's scrolling fields
     * (performScrollTo's scroll only settles as the clock advances under this rule's dispatcher).
     */
    private fun tap(button: String) = compose.onNodeWithText(button).performSemanticsAction(SemanticsActions.OnClick)


    @Test
    fun aiToolsAreSwitchedAddedEditedAndDeleted() {
        synchronized(backend) {
            backend.data.getJSONArray("ai_tools").put(JSONObject().put("id", 90).put("company", "acme").put("name", "old_hook")
                .put("description", "Unused").put("method", "DELETE").put("url", "https://x.example/h").put("enabled", false))
        }
        openAiTools()
        // The switch flips the stored state; the list shows it after its reload.
        val was = stored("send_lead").single().getBoolean("enabled")
        compose.onNode(isToggleable() and hasAnySibling(hasText("send_lead"))).performClick()
        compose.waitUntil(10_000) { stored("send_lead").single().getBoolean("enabled") != was }

        // A new tool is created (POST) and starts switched off.
        compose.onNodeWithText("Add tool", substring = true).performClick()
        compose.waitForText("New tool")
        field("new_tool").performTextReplacement("check_stock")
        field("When should the model call this tool? What does it return?").performTextReplacement("Checks stock")
        compose.onNodeWithText("URL").performTextReplacement("https://shop.example/stock/{sku}")
        // A param named after the URL's placeholder is its path param.
        val warning = "URL uses {[sku]} — define it below as a \"path\" param, or this won't work."
        compose.waitForText(warning)
        tap("+ Add param")
        compose.onNode(hasSetTextAction() and hasText("Key")).performTextReplacement("sku")
        compose.waitUntilGone(warning)
        compose.onNodeWithText("Path").assertExists()
        compose.onNodeWithText("Body").assertDoesNotExist()
        tap("Save")
        compose.waitUntilGone("New tool")
        val created = stored("check_stock").single()
        assertEquals("https://shop.example/stock/{sku}", created.getString("url"))
        assertEquals("path", created.getJSONArray("params").getJSONObject(0).getString("in"))
        assertFalse(created.getBoolean("enabled"))

        // Editing it updates the same record (PATCH on its id).
        compose.waitForText("check_stock")
        compose.onNodeWithText("check_stock").performClick()
        compose.waitForText("Edit tool")
        field("Checks stock").performTextReplacement("Checks stock levels")
        tap("Save")
        compose.waitUntilGone("Edit tool")
        assertEquals("Checks stock levels", stored("check_stock").single().getString("description"))
        assertEquals(created.getLong("id"), stored("check_stock").single().getLong("id"))

        // The editor's Delete, once confirmed, removes it; so does the list's delete button.
        compose.waitForText("Checks stock levels")
        compose.onNodeWithText("check_stock").performClick()
        tap("Delete tool")
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(10_000) { stored("check_stock").isEmpty() }
        compose.onNode(hasContentDescription("Delete") and hasAnySibling(hasText("old_hook"))).performClick()
        compose.waitUntil(10_000) { stored("old_hook").isEmpty() && compose.onAllNodesWithText("old_hook").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aToolNeedsANameADescriptionAndAUrlAndARefusedSaveShowsTheServersError() {
        openAiTools()
        compose.onNodeWithText("Add tool", substring = true).performClick()
        compose.waitForText("New tool")
        compose.onNodeWithText("Save").assertIsNotEnabled()
        field("When should the model call this tool? What does it return?").performTextReplacement("Duplicate")
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("URL").performTextReplacement("https://shop.example/x")
        compose.onNodeWithText("Save").assertIsEnabled()
        field("new_tool").performTextReplacement(" ")
        compose.onNodeWithText("Save").assertIsNotEnabled()

        // The server refuses a second tool with a name in use: the editor stays open with its error.
        field(" ").performTextReplacement("lookup_order")
        tap("Save")
        compose.waitForText("A tool named lookup_order already exists")
        compose.onNodeWithText("New tool").assertExists()
        assertEquals(1, stored("lookup_order").size)
    }

    @Test
    fun billingShowsThePlanTheEstimateTheExportsAndTheInvoicesWithTheirLinks() {
        // This month: 125 s with an outside number (3 started minutes) and a call to an extension;
        // last month's call does not count.
        val now = System.currentTimeMillis()
        val calls = JSONArray()
            .put(JSONObject().put("user_id", 2).put("number", "+15550199").put("at", now).put("seconds", 125))
            .put(JSONObject().put("user_id", 1).put("number", "100").put("at", now).put("seconds", 600))
            .put(JSONObject().put("user_id", 2).put("number", "+15550199").put("at", now - 40L * 86_400_000).put("seconds", 600))
        val saved = synchronized(backend) { backend.data.opt("calls").also { backend.data.put("calls", calls) } }
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        try {
            val scenario = TestApp.launch()
            signInAsBob()
            openBilling()
            compose.waitForText("Business")
            compose.onNodeWithText("5 users · ₹500.00/user").assertExists()
            // 5 seats at ₹500 and 3 minutes at ₹2, with 18% GST.
            compose.onNodeWithText("₹2,957.08").assertExists()
            compose.onNodeWithText("3 outside min", substring = true).assertExists()
            // Nothing is paid: both invoices are due, and the older one, overdue, suspends calling.
            assertEquals(2, compose.onAllNodesWithText("Due").fetchSemanticsNodes().size)
            compose.onNodeWithText("INV-2026-0010 is overdue", substring = true).assertExists()

            compose.onNodeWithText("Calls CSV").performClick()
            assertEquals(true, app.nextStartedActivity.dataString?.endsWith("/company/billing/export/calls.csv"))
            compose.onAllNodesWithText("Pay")[0].performClick()
            assertEquals(true, app.nextStartedActivity.dataString?.endsWith("/company/billing/invoices/2/pay"))

            // Once the older invoice is paid it shows so, without Pay, and calling is no longer suspended.
            backend.markInvoicePaid(1)
            scenario.close()
            TestApp.launch()
            compose.waitForText("Billing")
            openBilling()
            compose.waitForText("Paid")
            assertEquals(1, compose.onAllNodesWithText("Pay").fetchSemanticsNodes().size)
            compose.onNodeWithText("overdue", substring = true).assertDoesNotExist()
        } finally {
            synchronized(backend) { backend.data.put("calls", saved) }
        }
    }

    @Test
    fun agentsHaveNeitherAndAFailedBillingFetchShowsItsMessage() {
        TestApp.launch()
        compose.signIn("alice", "alice-pass")
        compose.waitForText("Alice Agent")
        compose.onNodeWithText("Billing").assertDoesNotExist()
        compose.onNodeWithText("AI tools").assertDoesNotExist()
        compose.onNodeWithText("Sign out").performClick()
        compose.waitForText("Sign in")
        signInAsBob()

        val api = System.getProperty(TestApp.API)
        System.setProperty(TestApp.API, "http://127.0.0.1:1")
        try {
            openBilling()
            compose.waitForText("Can't reach the server. Check your internet connection.")
        } finally { System.setProperty(TestApp.API, api) }
    }
}
