package com.example.avrkrdial.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.example.avrkrdial.ui.theme.NightSurface

/** True when the app is exempt from battery optimizations. */
fun isBatteryExempt(ctx: Context): Boolean =
    (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .isIgnoringBatteryOptimizations(ctx.packageName)

/** Vendor-specific tips for aggressive OEM ROMs. Returns null for vendors without a known tip. */
internal fun vendorTip(): String? = when (Build.MANUFACTURER.lowercase()) {
    "xiaomi", "redmi", "poco" ->
        "Xiaomi: Settings → Apps → Vaakto → Battery saver → No restrictions, and turn on Autostart."
    "samsung" ->
        "Samsung: Settings → Battery → Background usage limits → Never sleeping apps → add Vaakto."
    "oneplus", "oppo", "realme" ->
        "Settings → Battery → Vaakto → Allow background activity, and allow Auto launch."
    "huawei", "honor" ->
        "Settings → Battery → App launch → Vaakto → Manage manually (allow all)."
    "vivo", "iqoo" ->
        "vivo: Settings → Battery → Background power consumption → Vaakto → Allow. " +
            "Also Settings → Apps → Vaakto → Auto-start → On."
    else -> null  // no known vendor tip
}

/**
 * Asks the system to exempt the app from battery optimizations; if that request
 * can't be started, opens the App Info page instead.
 */
private fun requestExemption(ctx: Context) {
    // Any exception from starting the request, such as ActivityNotFoundException when no screen
    // handles it, falls back to the App Info page.
    runCatching {
        ctx.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}"))
        )
    }.onFailure {
        // This fallback is not wrapped, so an exception here reaches the caller.
        ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")))
    }
}

/**
 * Helps the app keep ringing/notifying when the screen is off –
 * explains why and, where the phone vendor is known, adds a tip for stricter skins.
 */
@Composable
fun BackgroundCallsDialog(onDone: () -> Unit) {
    // Read during composition so the click handlers below can still start activities later.
    val ctx = LocalContext.current
    // Tapping outside or pressing back calls onDone without opening any settings screen.
    AlertDialog(
        onDismissRequest = onDone,
        containerColor = NightSurface,
        icon = { Icon(Icons.Default.Call, contentDescription = null) },
        title = { Text("Allow background calls") },
        text = {
            Text(buildString {
                appendLine("Vaakto needs to run even when your screen is off so incoming-call rings and noti­fications can reach you.")
                appendLine()
                append("To keep it alive, please allow it under your phone’s battery settings.")
                // The tip follows after a blank line; unknown vendors get only the generic text.
                vendorTip()?.let { append("\n\n").append(it) }
            })
        },
        confirmButton = { TextButton(onClick = { requestExemption(ctx); onDone() }) { Text("Allow") } },
        dismissButton = {
            TextButton(onClick = {
                ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")))
                onDone()
            }) { Text("Open App Info") }
        }
    )
}
