/*
 * Registers this device's Firebase Cloud Messaging token with the app's backend. register first
 * makes sure a Firebase app exists, building one from the session profile's firebase JSON if none
 * is present. It then asks FirebaseMessaging for the token and passes it to upload, which posts it
 * through Api.send on a background IO scope. A failure at any step is logged and dropped, not
 * thrown.
 */
package com.example.avrkrdial.data

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object Push {
    private const val TAG = "AvrkrPush"
    /**
     * SupervisorJob keeps one failed upload from cancelling the scope, so later uploads still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun ensureApp(ctx: Context, fb: JSONObject?): Boolean {
        // An app that already exists wins, so fb is ignored after the first success and may even
        // be null here.
        if (FirebaseApp.getApps(ctx).isNotEmpty()) return true
        if (fb == null) return false
        return runCatching {
            // getString throws when project_id, app_id or api_key is missing, and runCatching
            // turns that into false. A missing sender_id does not fail, because it is read with
            // optString.
            FirebaseApp.initializeApp(ctx, FirebaseOptions.Builder()
                .setProjectId(fb.getString("project_id"))
                .setApplicationId(fb.getString("app_id"))
                .setApiKey(fb.getString("api_key"))
                .setGcmSenderId(fb.optString("sender_id"))
                .build())
            true
        }.onFailure { Log.w(TAG, "firebase init failed", it) }.getOrDefault(false)
    }

    fun register(ctx: Context, session: Session) {
        if (!ensureApp(ctx, session.profile.firebase)) return
        // The token arrives asynchronously, so register returns before upload starts.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token -> upload(session.token, token) }
            .addOnFailureListener { Log.w(TAG, "no push token", it) }
    }

    /**
     * Errors are caught inside the coroutine, so the returned Job never completes exceptionally.
     */
    fun upload(apiToken: String, pushToken: String): Job = scope.launch {
        runCatching {
            Api.send(apiToken, "POST", "/app/push-token",
                JSONObject().put("token", pushToken))
        }.onSuccess { Log.i(TAG, "push token registered") }
         .onFailure { Log.w(TAG, "push token upload failed", it) }
    }
}
