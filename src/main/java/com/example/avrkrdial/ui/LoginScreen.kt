/*
 * Shows a sign-in form for a company code, username and password, passes them to a caller-supplied
 * suspending onLogin, and shows any non-empty string it returns as an inline error. LoginScreen
 * holds the form state, and its submit lambda launches onLogin in a coroutine, toggles loading,
 * stores the result in error and increments shakeKey so the card shakes. Field applies one styling
 * to every input box, and versionName supplies the version text in the footer. The company code
 * starts from Store.lastCompanyCode, and the three inputs survive recreation because they use
 * rememberSaveable.
 */
package com.example.avrkrdial.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Business
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.avrkrdial.R
import com.example.avrkrdial.data.Store
import com.example.avrkrdial.ui.theme.BrandBlue
import com.example.avrkrdial.ui.theme.HangupRed
import com.example.avrkrdial.ui.theme.NightSurface
import com.example.avrkrdial.ui.theme.TextLow
import kotlinx.coroutines.launch

/**
 * onLogin returns null or an empty string for success, or a message to display. If it throws, the
 * screen shows App.NET_ERROR instead, so the form always leaves the loading state.
 */
@Composable
fun LoginScreen(onLogin: suspend (String, String, String) -> String?) {
    // The three inputs are saved state and are restored after recreation. showPass, loading, error
    // and showForgot use plain remember and start over from their defaults.
    var company by rememberSaveable { mutableStateOf(Store.lastCompanyCode) }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var showPass by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // shakeKey only ever goes up and serves as the effect key below. Each failed attempt therefore
    // restarts the shake, even when the message matches the previous one.
    var shakeKey by remember { mutableIntStateOf(0) }
    var showForgot by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // isNotBlank treats whitespace as empty. Because the fields trim their input, a company code
    // of "  " is stored as "" and the button stays disabled.
    val canSubmit = company.isNotBlank() && username.isNotBlank() && password.isNotBlank()
    val errorShown = error.isNotEmpty()

    // entrance fade/rise for the whole sheet
    val reveal = remember { Animatable(0f) }
    // Unit as the key runs this once each time the screen enters composition. reveal goes from 0
    // to 1 over 700 ms, and the column graphicsLayer reads it.
    LaunchedEffect(Unit) { reveal.animateTo(1f, tween(700)) }

    // horizontal shake that fires on every failed attempt
    val shake = remember { Animatable(0f) }
    // On first composition shakeKey is 0 and error is empty, so nothing moves. errorShown is read
    // at the recomposition that changed the key, so a success never shakes the card.
    LaunchedEffect(shakeKey) {
        if (errorShown) {
            // Each animateTo suspends until it settles, so the offsets play in order: 18, -14, 10,
            // -6, then 0 pixels. The card ends back at rest.
            for (t in listOf(18f, -14f, 10f, -6f, 0f)) shake.animateTo(t, spring(stiffness = Spring.StiffnessHigh))
        }
    }

    AuroraBackground {
        // translationY is (1 - reveal) * 60 pixels. At reveal 0.5 the sheet sits 30 px lower at
        // half opacity, and at 1 it reaches its place.
        Column(
            modifier = Modifier.fillMaxSize()
                .systemBarsPadding().imePadding()
                .verticalScroll(rememberScrollState())
                .padding(28.dp)
                .graphicsLayer { alpha = reveal.value; translationY = (1f - reveal.value) * 60f },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The focus manager is captured here so submit can close the keyboard before the
            // request starts.
            val focus = LocalFocusManager.current

            // The canSubmit and !loading guard matters because both the Sign in button and the
            // keyboard Done action call submit. A second tap while a request is running does
            // nothing.
            val submit = {
                if (canSubmit && !loading) {
                    focus.clearFocus()
                    // error is cleared first, so the old message collapses while the new attempt
                    // is loading.
                    loading = true; error = ""
                    scope.launch {
                        // A null result becomes "", which means success. Any thrown Throwable is
                        // replaced by App.NET_ERROR.
                        error = try { onLogin(company, username, password) ?: "" } catch (_: Throwable) { App.NET_ERROR }
                        loading = false
                        // Only a non-empty error bumps shakeKey. A success leaves the key alone,
                        // so no shake runs.
                        if (error.isNotEmpty()) shakeKey++
                    }
                }
            }

            Spacer(Modifier.height(40.dp))
            BrandLogo(96.dp)
            Spacer(Modifier.height(20.dp))
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.app_tagline), style = MaterialTheme.typography.titleMedium, color = TextLow)
            Spacer(Modifier.height(40.dp))

            val passTransform = if (showPass) VisualTransformation.None else PasswordVisualTransformation()

            // The shake offset sits on the inner card alone, so the logo, title and footer stay
            // still while the card moves sideways.
            Column(
                modifier = Modifier
                    .graphicsLayer { translationX = shake.value }
                    .glass(RoundedCornerShape(24.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Sign in to your company", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)

                // The company code and username are trimmed on every change, so leading or
                // trailing spaces, even pasted ones, never reach state. The password is kept
                // exactly as typed.
                Field(company, { company = it.trim() }, "Company code", Icons.Rounded.Business, KeyboardType.Ascii,
                    supporting = "Given by your company admin")
                Field(username, { username = it.trim() }, "Username or email", Icons.Rounded.Person, KeyboardType.Email,
                    autofill = ContentType.Username)
                // Only the password field uses ImeAction.Done, and its onDone calls the guarded
                // submit. The other fields keep the Next default.
                Field(
                    password, { password = it }, "Password", Icons.Rounded.Lock, KeyboardType.Password,
                    ime = ImeAction.Done,
                    visualTransformation = passTransform,
                    trailingIcon = {
                        IconButton(onClick = { showPass = !showPass }) {
                            Icon(if (showPass) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                                if (showPass) "Hide password" else "Show password")
                        }
                    },
                    onDone = { submit() },
                    autofill = ContentType.Password
                )

                AnimatedVisibility(
                    visible = errorShown,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically(),
                ) {
                    // The polite live region lets accessibility services announce the error text
                    // when it appears, without interrupting current speech.
                    Text(error, color = HangupRed, style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                }

                // enabled follows canSubmit, but submit checks canSubmit and loading again itself,
                // because the keyboard path does not pass through the button.
                GradientButton("Sign in", loading = loading, enabled = canSubmit) { submit() }

                TextButton(onClick = { showForgot = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text("Forgot company code or password?", style = MaterialTheme.typography.bodySmall)
                }
            }

            Spacer(Modifier.height(24.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Lock, null, Modifier.size(14.dp), tint = TextLow)
                Spacer(Modifier.width(6.dp))
                Text("Encrypted connection · v" + versionName(), style = MaterialTheme.typography.bodySmall, color = TextLow)
            }

            // The dialog exists only while showForgot is true. Both dismissing it and pressing OK
            // set the flag back to false.
            if (showForgot) {
                AlertDialog(
                    onDismissRequest = { showForgot = false },
                    confirmButton = { TextButton({ showForgot = false }) { Text("OK") } },
                    icon = { Icon(Icons.Rounded.Lock, null) },
                    title = { Text("Get help signing in") },
                    text = { Text("Your company code comes from your company admin, and your username and password come from your PBX account (usually your SIP username and SIP password).\n\nIf you've lost them, please ask your admin or reception. The admin can reset your password from the PBX → Users → Users menu, then share the new SIP password with you. Thanks!") },
                    containerColor = NightSurface,
                )
            }
        }
    }
}

/**
 * Wraps a single-line OutlinedTextField with a shared shape and focus colours. supportingText is
 * only added when supporting is non-null. KeyboardActions sets only onDone, so the Next action
 * keeps its default behaviour of moving focus. The autofill content type is applied through
 * semantics only when one is given.
 */
@Composable
private fun Field(
    value: String, onChange: (String) -> Unit, label: String, icon: ImageVector,
    type: KeyboardType, ime: ImeAction = ImeAction.Next,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: @Composable (() -> Unit)? = null,
    onDone: () -> Unit = {},
    autofill: ContentType? = null,
    supporting: String? = null,
) {
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) },
        leadingIcon = { Icon(icon, null) },
        trailingIcon = trailingIcon,
        supportingText = supporting?.let { { Text(it) } },
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = type, imeAction = ime),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = BrandBlue, focusedLabelColor = BrandBlue, focusedLeadingIconColor = BrandBlue),
        modifier = Modifier.fillMaxWidth()
            .semantics { autofill?.let { contentType = it } }
    )
}

@Composable
private fun versionName(): String {
    val ctx = LocalContext.current
    return remember {
        // remember with no keys computes this once per composition. A lookup failure or a null
        // versionName yields "", and the footer then ends with a bare "v".
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: ""
    }
}
