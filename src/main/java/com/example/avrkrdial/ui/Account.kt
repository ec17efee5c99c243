package com.example.avrkrdial.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.ui.theme.HangupRed
import com.example.avrkrdial.ui.theme.NightSurface
import com.example.avrkrdial.ui.theme.TextLow
import kotlinx.coroutines.launch

/**
 * The user's own settings: the background-calls offer while the app is not exempt from battery
 * optimisation, and the password change.
 */
@Composable
fun Account(token: String) {
    val ctx = LocalContext.current
    var offering by remember { mutableStateOf(false) }
    var changing by remember { mutableStateOf(false) }
    // Read again on every resume, so coming back from the battery settings hides the offer.
    var exempt by remember { mutableStateOf(isBatteryExempt(ctx)) }
    LifecycleResumeEffect(Unit) { exempt = isBatteryExempt(ctx); onPauseOrDispose {} }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (!exempt) Panel("Background calls", "Calls can't ring while your phone keeps the app asleep.") {
            GradientButton("Allow background calls") { offering = true }
        }
        Panel("Password", "The password you sign in with.") {
            GradientButton("Change password") { changing = true }
        }
    }
    if (offering) BackgroundCallsDialog { offering = false }
    if (changing) ChangePasswordDialog(token) { changing = false }
}

/** A glass panel with a title, a hint and its action. */
@Composable
private fun Panel(title: String, hint: String, action: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().glass().padding(16.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(hint, color = TextLow, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        action()
    }
}

/** Changes the password (current and new); the server's refusal shows in the dialog. */
@Composable
fun ChangePasswordDialog(token: String, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var current by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDone,
        // Sized by its content (280-560 dp) instead of the platform's dialog width: with that width a
        // text field never settles under Robolectric (robolectric/robolectric#8460).
        properties = DialogProperties(usePlatformDefaultWidth = false),
        containerColor = NightSurface,
        icon = { Icon(Icons.Rounded.Lock, null) },
        title = { Text("Change password") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PasswordField("Current password", current) { current = it }
                PasswordField("New password", password) { password = it }
                if (error.isNotEmpty()) Text(error, color = HangupRed, style = MaterialTheme.typography.bodyMedium)
            }
        },
        confirmButton = {
            // Both fields are needed, and one request at a time.
            TextButton(enabled = current.isNotBlank() && password.isNotBlank() && !saving, onClick = {
                saving = true; error = ""
                scope.launch {
                    runCatching { Api.changePassword(token, current, password) }
                        .onSuccess { Toast.makeText(ctx, "Password changed", Toast.LENGTH_SHORT).show(); onDone() }
                        .onFailure { error = Api.errorMessage(it, ctx) }
                    saving = false
                }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancel") } },
    )
}

@Composable
private fun PasswordField(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
