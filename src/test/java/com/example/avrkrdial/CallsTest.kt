/*
 * Exercises calling end to end under Robolectric. Page events are injected with TestApp.page, as
 * sip.html would send them through Android.onEvent, and the scripts the engine runs are read back
 * from the shadow WebView. The same events are then checked in three places: the Compose screen,
 * SipService's notifications in the shadow NotificationManager, and Store.history. startService
 * builds SipService directly, so its notifications and onStartCommand can be driven by the test,
 * and tearDown destroys it. Work is posted to the main looper, so the helpers idle that looper and
 * Compose before reading any result.
 */
package com.example.avrkrdial

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.avrkrdial.TestApp.signIn
import com.example.avrkrdial.TestApp.waitForText
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.data.Direction
import com.example.avrkrdial.data.Store
import com.example.avrkrdial.sip.PushService
import com.example.avrkrdial.sip.RegState
import com.example.avrkrdial.sip.SipEngine
import com.example.avrkrdial.sip.SipService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/** Calls: the page's events are fed through the page's own "Android" bridge. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * A getter, so each read fetches the current application context.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Kept so tearDown can destroy the service; it stays null in tests that never build one.
     */
    private var service: ServiceController<SipService>? = null

    @Before
    fun setUp() = TestApp.fresh()

    /**
     * Only a service built through startService is destroyed.
     */
    @After
    fun tearDown() { service?.destroy() }

    // --- the page's side of the bridge ---
    /** The page reports [type] with [json], as sip.html does through Android.onEvent. */
    private fun page(type: String, json: String = "{}") { TestApp.page(type, json); compose.waitForIdle() }
    /**
     * extra is spliced in after the state, so it must begin with a comma: ",\"early\":false" gives
     * {"state":"ringing","early":false}.
     */
    private fun call(state: String, extra: String = "") = page("call", """{"state":"$state"$extra}""")
    /** The script the engine ran last in the page. */
    private fun lastJs(): String { idle(); return shadowOf(TestApp.web).lastEvaluatedJavascript }
    private fun idle() { shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle() }

    /**
     * Sends ready last, after sign-in shows alice's extension; the first test then expects the
     * last script to be connect(...).
     */
    private fun signedIn() = TestApp.launch().also {
        compose.signIn("alice", "alice-pass")
        compose.waitForText("Ext 101", substring = true)
        page("ready")
    }
    /**
     * create() runs onCreate, and the controller is stored for tearDown before that.
     */
    private fun startService(intent: Intent? = null) = Robolectric.buildService(SipService::class.java, intent)
        .also { service = it }.create().get().also { idle() }
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    /**
     * Sends the PendingIntent's saved intent straight into the given service's onStartCommand with
     * start id 1, then idles.
     */
    private fun PendingIntent.send(svc: SipService) { svc.onStartCommand(shadowOf(this).savedIntent, 0, 1); idle() }

    @Test
    fun goingOnlineRunsTheServiceWhoseNotificationFollowsTheLineAndGoOfflineDisconnects() {
        signedIn()
        // Signing in alone started SipService.
        assertEquals(SipService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Checks that connect carries these three quoted arguments in this order.
        assertTrue(lastJs().let { it.startsWith("connect(") && "\"101\",\"s1p-101\",\"pbx.acme.test\"" in it })
        val svc = startService()
        // Before any reg event, the foreground notification reads Connecting….
        assertEquals("Connecting…", shadowOf(svc).lastForegroundNotification.text())
        // Its phone-call type needs both permissions from Android 14 on, which Robolectric doesn't check.
        assertTrue(app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
            .toList().containsAll(listOf(Manifest.permission.FOREGROUND_SERVICE_PHONE_CALL, Manifest.permission.MANAGE_OWN_CALLS)))
        // Notification id 1 is the one whose text follows each reg state.
        page("reg", """{"state":"registered"}""")
        assertEquals("Online · ext 101", nm.getNotification(1).text())
        compose.onNodeWithText("Online").assertExists()
        // The notification shows a fixed text on failure, while the screen shows the page's cause.
        page("reg", """{"state":"failed","cause":"Forbidden"}""")
        assertEquals("Registration failed", nm.getNotification(1).text())
        compose.waitForText("Forbidden")

        // single() also asserts that exactly one action is titled Go offline.
        nm.getNotification(1).actions.single { it.title.toString() == "Go offline" }.actionIntent.send(svc)
        assertEquals("disconnect()", lastJs())
        assertEquals("Offline", nm.getNotification(1).text())
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }

    @Test
    fun aDialledCallRingsShowsTheTimerAndEndsWithAnOutRecordOfItsDuration() {
        signedIn()
        page("reg", """{"state":"registered"}""")
        // The dialled text is reduced to "+15550100": spaces and parentheses are dropped and the
        // plus is kept.
        SipEngine.dial("+1 (555) 0100")
        assertEquals("call(\"+15550100\")", lastJs())
        compose.waitForText("Calling", substring = true)
        call("calling", ""","number":"+15550100"""")
        call("ringing", ""","early":false""")
        compose.waitForText("Ringing", substring = true)
        call("active")
        compose.waitForText("0:00")
        // The 2.1 s sleep makes the duration at least 2 s; the 2..4 range allows for a slow run.
        Thread.sleep(2100)   // connectedAt and the duration are on the real clock
        compose.onNodeWithContentDescription("End call").performClick()
        assertEquals("hangup()", lastJs())
        call("ended", ""","cause":"Terminated"""")
        // The substring 0:0 matches any duration under ten seconds, such as 0:02.
        compose.waitForText("Call ended · 0:0", substring = true)
        // The newest record comes first in history.
        Store.history.value.first().let { assertEquals(Direction.OUT, it.direction); assertEquals("+15550100", it.number); assertTrue(it.seconds in 2L..4L) }

        // The ended call clears after 1.5 s; a busy number then ends with its cause and 0 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertNull(SipEngine.call.value)
        // This call ends before it is ever active, so its record has 0 seconds.
        SipEngine.dial("486")
        call("ended", ""","cause":"Busy"""")
        compose.waitForText("Call ended · Busy")
        assertEquals(0L, Store.history.value.first().seconds)
    }

    @Test
    fun anIncomingCallRingsFullScreenIsAnsweredOrDeclinedAndUnansweredBecomesMissed() {
        // The scenario is kept to hand the answer intent to the running activity.
        val scenario = signedIn()
        val svc = startService()
        call("incoming", ""","number":"202","name":"Bob Boss"""")
        // Id 1 again: the incoming call reuses the service's notification.
        val n = nm.getNotification(1)
        assertEquals("Incoming call", n.text())
        assertNotNull(n.fullScreenIntent)
        compose.waitForText("Bob Boss")
        compose.onNodeWithContentDescription("Answer call").performClick()
        assertEquals("answer()", lastJs())
        compose.onNodeWithContentDescription("Decline call").performClick()
        assertEquals("hangup()", lastJs())
        // Answer opens the app itself (from Android 12 a service may not), which answers.
        n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!.send()
        // The answer PendingIntent started MainActivity, not the service.
        val answer = shadowOf(app).nextStartedActivity!!
        assertEquals(MainActivity::class.java.name, answer.component?.className)
        // The recorded intent is delivered to the running activity by calling
        // Activity.performNewIntent through reflection.
        scenario.onActivity { ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, it, "performNewIntent", ClassParameter.from(Intent::class.java, answer)) }
        assertEquals("answer()", lastJs())
        // Decline, unlike Answer, goes to the service.
        n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send(svc)
        assertEquals("hangup()", lastJs())

        // An incoming call that ends with Canceled is recorded as MISSED and gets its own
        // notification, id 2, with the caller's name.
        call("ended", ""","cause":"Canceled"""")
        Store.history.value.first().let { assertEquals(Direction.MISSED, it.direction); assertEquals("202", it.number) }
        nm.getNotification(2).let { assertEquals("Missed call", it.title()); assertEquals("Bob Boss", it.text()) }
    }

    @Test
    fun muteHoldSpeakerAndKeypadReachThePageAndTheScreenAndTheCallMinimizes() {
        signedIn()
        SipEngine.dial("200")
        call("active")
        compose.onNodeWithContentDescription("Mute").performClick()
        assertEquals("mute(true)", lastJs())
        compose.onNodeWithContentDescription("Hold").performClick()
        assertEquals("hold(true)", lastJs())
        compose.waitForText("On hold · 0:00")
        compose.onNodeWithContentDescription("Speaker").performClick()
        // Speaker runs no page script, so it is checked on the call state together with mute and
        // hold.
        SipEngine.call.value!!.let { assertTrue(it.muted && it.held && it.speaker) }
        compose.onNodeWithContentDescription("Keypad").performClick()
        compose.onNodeWithContentDescription("5").performClick()
        assertEquals("dtmf(\"5\")", lastJs())
        assertEquals(2, compose.onAllNodesWithText("5").fetchSemanticsNodes().size)

        compose.onNodeWithContentDescription("Minimize").performClick()
        compose.waitForText("Return to call")
        compose.onNodeWithText("Return to call").performClick()
        // Returning from the minimized call shows the call still held.
        compose.waitForText("Resume")
    }

    @Test
    fun alertsNotifyOnceAndPushesWakeTheServiceAndANewTokenReachesTheBackend() {
        // Signs in through the API without the UI, and the service runs with no activity.
        Store.session = runBlocking { Api.login("acme", "alice", "alice-pass") }
        val svc = startService()
        page("ready")
        val alert = JSONObject().put("kind", "alert").put("title", "Hot lead").put("text", "Dana asked for a call back")
        // The same alert arrives twice.
        repeat(2) { page("message", JSONObject().put("body", alert.toString()).toString()) }
        val alerts = nm.allNotifications.filter { it.title() == "Hot lead" }
        // A one-element list proves that only one notification was shown.
        assertEquals(listOf("Dana asked for a call back"), alerts.map { it.text() })

        // A push of type alert, then one of type wake, each reach SipService as the system starts it.
        val push = Robolectric.buildService(PushService::class.java).get()
        push.onMessageReceived(RemoteMessage(Bundle().apply { putString("type", "alert"); putString("title", "Callback"); putString("text", "Lee at 3") }))
        // Each push starts SipService with the push type as its action, and the test hands that
        // intent to svc.
        svc.onStartCommand(shadowOf(app).nextStartedService.also { assertEquals("alert", it.action) }, 0, 1)
        idle()
        assertTrue(nm.allNotifications.any { it.title() == "Callback" && it.text() == "Lee at 3" })
        // Forced offline through the cast so that the wake push has to reconnect.
        @Suppress("UNCHECKED_CAST") (SipEngine.reg as MutableStateFlow<RegState>).value = RegState.OFFLINE
        push.onMessageReceived(RemoteMessage(Bundle().apply { putString("type", "wake") }))
        svc.onStartCommand(shadowOf(app).nextStartedService.also { assertEquals("wake", it.action) }, 0, 1)
        assertTrue(lastJs().startsWith("connect("))
        // The wake moved the state to CONNECTING.
        assertEquals(RegState.CONNECTING, SipEngine.reg.value)

        push.onNewToken("push-token-1")
        // Alice is user 1; the token reaches the backend asynchronously, so the test polls for up
        // to 5 s.
        compose.waitUntil(5_000) { TestApp.backend.pushTokens[1] == "push-token-1" }
    }
}
