/*
 * Runs a phone-call foreground service for the SIP engine and turns the engine's registration and
 * call state into one notification slot. That slot switches between a status line, a full-screen
 * incoming-call notification and an ongoing-call notification. Three coroutines started in
 * onCreate collect the engine's combined state, its alerts and the stored call history; these
 * drive the notifications after startup, along with alerts passed in by intent. Notification
 * buttons come back into onStartCommand as service intents, except Answer, which opens the main
 * activity. Ringing and vibration follow the incoming phase, and onDestroy stops them before
 * cancelling the coroutine scope.
 */
package com.example.avrkrdial.sip

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.example.avrkrdial.MainActivity
import com.example.avrkrdial.R
import com.example.avrkrdial.data.Direction
import com.example.avrkrdial.data.Store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Foreground service that keeps the SIP connection alive and owns the call notifications,
 * including a full-screen CallStyle notification for incoming calls.
 */
class SipService : Service() {

    /**
     * SupervisorJob means one failing collector does not cancel its siblings, and the Main
     * dispatcher runs render and the notify calls on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Non-null only between startRinging and stopRinging, which clears it.
     */
    private var ringtone: Ringtone? = null
    /**
     * Looked up lazily and may be null; every use is a safe call, so a device without a vibrator
     * just skips vibration.
     */
    private val vibrator: Vibrator? by lazy { ContextCompat.getSystemService(this, Vibrator::class.java) }

    /** History size last seen; -1 until the first emission. */
    var lastHistorySize = -1
    /** The brand mark, for branded system notifications. */
    private val logo by lazy {
        // Decoded once on first use, then shared by the status, missed and alert notifications.
        BitmapFactory.decodeResource(resources, R.drawable.brand_mark)
    }
    private val brandColor by lazy {
        // Resolved once and used as the accent colour by every notification builder.
        ContextCompat.getColor(this, R.color.brand_blue)
    }

    /**
     * Returns null, so the service cannot be bound and is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Initializes the engine before its registration state is read for the first foreground
        // notification.
        SipEngine.init(this)
        // Creates the channels before any notification names one of their IDs.
        createChannels(this)

        // Promotes the service with the current registration status; API 29 and later declare the
        // phone-call type, and older versions pass 0.
        ServiceCompat.startForeground(
            this, NOTIF_ID, statusNotification(SipEngine.reg.value),
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0
        )

        scope.launch {
            // Pairs registration with the current call, and the equality check looks only at
            // registration, call phase and number. A change to name or connectedAt alone is
            // therefore skipped: ACTIVE to ACTIVE for the same number does not re-render.
            combine(SipEngine.reg, SipEngine.call) { r, c -> r to c }
                .distinctUntilChanged { a, b ->
                    a.first == b.first && a.second?.phase == b.second?.phase &&
                        a.second?.number == b.second?.number
                }
                .collect { (reg, call) -> render(reg, call) }
        }

        // Branded system notifications for alerts raised by the engine.
        scope.launch {
            // Each alert arrives as a title and text pair; repeats are filtered inside
            // notifyAlert.
            SipEngine.alerts.collect { (title, text) -> notifyAlert(title, text) }
        }

        // Missed-call notification when a new MISSED record lands at the top of the history.
        scope.launch {
            // Notifies only when the list grew and its first entry is MISSED; for example, a size
            // of 5 becoming 6 with a MISSED head notifies, while 6 staying 6 does not. On the
            // first emission lastHistorySize is -1, so the size is only recorded. list.first() is
            // reached only when the size exceeds a non-negative previous size, so the list is
            // never empty there.
            Store.history.collect { list ->
                if (lastHistorySize >= 0 && list.size > lastHistorySize &&
                    list.first().direction == Direction.MISSED) {
                    notifyMissed(list.first().number, list.first().name)
                }
                // Updated on every emission, shrinks included, so later growth is measured from
                // the newest size.
                lastHistorySize = list.size
            }
        }
    }

    /**
     * A null intent matches no branch, so a sticky restart only recreates the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Answers in the engine, then brings the app forward.
            ACTION_ANSWER -> { SipEngine.answer(); openApp() }
            // Decline and hang-up both end the call through hangup.
            ACTION_HANGUP, ACTION_DECLINE -> { SipEngine.hangup() }
            // Disconnects first; stopSelf leads to onDestroy, which stops ringing and cancels the
            // collectors.
            ACTION_STOP -> { SipEngine.disconnect(); stopSelf() }
            ACTION_WAKE, ACTION_ALERT -> {
                // Re-init durable state so the engine can see a saved session, then
                // reconnect if not already connected.
                Store.init(this)
                // Reconnects only from FAILED or OFFLINE, and only if a saved session exists,
                // using that session's profile.
                if (SipEngine.reg.value != RegState.REGISTERED &&
                    SipEngine.reg.value != RegState.CONNECTING) {
                    Store.session?.let { SipEngine.connect(it.profile) }
                }
                if (intent.action == ACTION_ALERT) {
                    // A missing or empty title falls back to a fixed default, and missing text
                    // becomes an empty string.
                    notifyAlert(intent.getStringExtra("title").orEmpty().ifEmpty { "Vaakto" },
                                intent.getStringExtra("text") ?: "")
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and it
        // redelivers a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        // Stops ringing before cancelling the scope, because no later render can stop it after
        // cancellation.
        stopRinging()
        scope.cancel()
        super.onDestroy()
    }

    // --- rendering ---

    private fun render(reg: RegState, call: CallState?) {
        // With no call, phase is null and the status notification is shown.
        val phase = call?.phase
        // Ring while a call is incoming; stop otherwise.
        if (phase == CallPhase.INCOMING) startRinging() else stopRinging()

        val notif = when (phase) {
            // call!! holds here because a non-null phase comes only from a non-null call.
            CallPhase.INCOMING -> incomingNotification(call!!)
            CallPhase.CALLING, CallPhase.RINGING, CallPhase.ACTIVE -> ongoingNotification(call!!)
            else -> statusNotification(reg)
        }
        // Posting is skipped when notifications are disabled, but the ringing above still starts.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            NotificationManagerCompat.from(this).notify(NOTIF_ID, notif)
        }
    }

    private fun statusNotification(reg: RegState): android.app.Notification {
        val text = when (reg) {
            // Shows an empty extension when no session is stored.
            RegState.REGISTERED -> "Online · ext ${Store.session?.profile?.extension.orEmpty()}"
            RegState.CONNECTING -> "Connecting…"
            RegState.FAILED -> "Registration failed"
            RegState.OFFLINE -> "Offline"
        }
        // Silent and ongoing on the low-importance status channel; "Go offline" sends ACTION_STOP
        // back to this service.
        return NotificationCompat.Builder(this, CH_STATUS)
            .setSmallIcon(R.drawable.ic_stat_brand)
            .setLargeIcon(logo)
            .setColor(brandColor)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(appIntent())
            .addAction(0, "Go offline", action(ACTION_STOP))
            .build()
    }

    /**
     * Falls back to the number when the name is empty.
     */
    private fun person(call: CallState) = Person.Builder()
        .setName(call.name.ifEmpty { call.number })
        .setImportant(true)
        .build()

    /**
     * Uses the high-importance calls channel with a full-screen intent; that channel has no sound
     * because startRinging plays the ringtone.
     */
    private fun incomingNotification(call: CallState): android.app.Notification =
        NotificationCompat.Builder(this, CH_CALLS)
            .setSmallIcon(R.drawable.ic_stat_brand)
            .setColor(brandColor)
            .setContentTitle(call.name.ifEmpty { call.number })
            .setContentText("Incoming call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setFullScreenIntent(appIntent(), true)
            .setContentIntent(appIntent())
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    person(call), action(ACTION_DECLINE), answerIntent()
                )
            )
            .build()

    /**
     * Stays on the silent status channel, since only the incoming state rings.
     */
    private fun ongoingNotification(call: CallState): android.app.Notification =
        NotificationCompat.Builder(this, CH_STATUS)
            .setSmallIcon(R.drawable.ic_stat_brand)
            .setColor(brandColor)
            .setContentTitle(call.name.ifEmpty { call.number })
            .setContentText(if (call.phase == CallPhase.ACTIVE) "Ongoing call" else "Calling…")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setSilent(true)
            .setUsesChronometer(call.phase == CallPhase.ACTIVE)
            .setWhen(if (call.connectedAt > 0) call.connectedAt else System.currentTimeMillis())
            .setContentIntent(appIntent())
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(person(call), action(ACTION_HANGUP)))
            .build()

    /** Surfaces a missed call as a system notification. */
    internal fun notifyMissed(number: String, name: String) {
        // A fixed ID means each new missed call replaces the previous one.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return
        NotificationManagerCompat.from(this).notify(MISSED_ID,
            NotificationCompat.Builder(this, CH_MISSED)
                .setSmallIcon(R.drawable.ic_stat_missed)
                .setLargeIcon(logo)
                .setColor(brandColor)
                .setContentTitle("Missed call")
                .setContentText(name.ifEmpty { number })
                .setAutoCancel(true)
                .setContentIntent(appIntent())
                .build())
    }

    /** Branded system notification, deduplicated on title+text for two minutes. */
    private var lastAlert = "" to 0L
    internal fun notifyAlert(title: String, text: String) {
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return
        // Joins title and text with "|" to form the dedup key.
        val key = "$title|$text"
        val now = System.currentTimeMillis()
        // If the same key is posted at t and again at t+90s, the second is dropped, while one at
        // t+130s is shown; any different key is shown at once and becomes the new key.
        if (lastAlert.first == key && now - lastAlert.second < 120_000) return   // dedup
        lastAlert = key to now
        // IDs cycle from 100 to 119, so at most 20 alerts stay visible and the 21st replaces the
        // first.
        NotificationManagerCompat.from(this).notify(ALERT_ID_BASE + (alertSeq++ % 20),
            NotificationCompat.Builder(this, CH_ALERTS)
                .setSmallIcon(R.drawable.ic_stat_brand)
                .setLargeIcon(logo)
                .setColor(brandColor)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(appIntent())
                .build())
    }
    private var alertSeq = 0

    private fun startRinging() {
        // Returns early when already ringing, so repeated renders in the incoming phase do not
        // restart the sound.
        if (ringtone?.isPlaying == true) return
        // System default ringtone, looped where supported.
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build()
            )
            // Looping is set only from API 28; older versions play the ringtone once.
            if (Build.VERSION.SDK_INT >= 28) setLooping(true)
            play()
        }
        // The waveform waits 0 ms, vibrates 800 ms, then pauses 600 ms. A repeat index of 0 loops
        // the whole pattern until stopRinging cancels it.
        val pattern = longArrayOf(0, 800, 600)
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } else {
            @Suppress("DEPRECATION") vibrator?.vibrate(pattern, 0)
        }
    }

    private fun stopRinging() {
        // Works when nothing is ringing, so every render outside the incoming phase can call it.
        ringtone?.stop(); ringtone = null
        vibrator?.cancel()
    }

    // --- intents ---

    private fun openApp() {
        // NEW_TASK is required to start an activity from a service context.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Request code 0 is shared by the content and full-screen intents, so both resolve to the same
     * PendingIntent.
     */
    private fun appIntent(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Answer opens the app, which answers the call: from Android 12 a service started from a
     * notification action may not start an activity.
     */
    private fun answerIntent(): PendingIntent = PendingIntent.getActivity(
        this, ACTION_ANSWER.hashCode(),
        Intent(this, MainActivity::class.java).setAction(ACTION_ANSWER).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Each action gets its own request code, so the decline, hang-up and stop buttons each
     * keep a separate PendingIntent.
     */
    private fun action(a: String): PendingIntent = PendingIntent.getService(
        this, a.hashCode(), Intent(this, SipService::class.java).setAction(a),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    companion object {
        const val ACTION_ANSWER = "answer"
        const val ACTION_DECLINE = "decline"
        const val ACTION_HANGUP = "hangup"
        const val ACTION_STOP = "stop"
        /** Reconnects the saved session if not already connected. */
        const val ACTION_WAKE = "wake"
        /** Like [ACTION_WAKE], then raises a branded system notification from the
         *  "title"/"text" extras. */
        const val ACTION_ALERT = "alert"
        // Alert IDs start at 100, clear of NOTIF_ID and MISSED_ID.
        private const val ALERT_ID_BASE = 100
        private const val NOTIF_ID = 1
        private const val MISSED_ID = 2
        private const val CH_STATUS = "status"
        private const val CH_CALLS = "calls"
        private const val CH_MISSED = "missed"
        private const val CH_ALERTS = "alerts"

        // A start as a foreground service obliges onCreate to call startForeground, which it does.
        fun start(ctx: android.content.Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, SipService::class.java))
        }

        // Returns whether a running service was stopped.
        fun stop(ctx: android.content.Context): Boolean =
            ctx.stopService(Intent(ctx, SipService::class.java))

        private fun createChannels(ctx: android.content.Context) {
            // Notification channels exist only from API 26.
            if (Build.VERSION.SDK_INT < 26) return
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Creating channels again with the same IDs keeps the existing channels instead of
            // adding new ones.
            nm!!.createNotificationChannels(listOf(
                NotificationChannel(CH_STATUS, "Connection & ongoing calls",
                    NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(CH_CALLS, "Incoming calls",
                    NotificationManager.IMPORTANCE_HIGH).apply { setSound(null, null) },
                NotificationChannel(CH_MISSED, "Missed calls",
                    NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(CH_ALERTS, "Hot leads & callbacks",
                    NotificationManager.IMPORTANCE_HIGH)
            ))
        }
    }
}
