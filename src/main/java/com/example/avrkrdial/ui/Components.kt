package com.example.avrkrdial.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.avrkrdial.R
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.ui.theme.BrandBlue
import com.example.avrkrdial.ui.theme.BrandGradient
import com.example.avrkrdial.ui.theme.BrandTeal
import com.example.avrkrdial.ui.theme.Night
import com.example.avrkrdial.ui.theme.NightSurface
import com.example.avrkrdial.ui.theme.NightSurfaceHigh
import com.example.avrkrdial.ui.theme.TextHigh
import com.example.avrkrdial.ui.theme.TextLow
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/** App-wide texts shared by several screens. */
object App {
    // Shown when a call to the server throws instead of answering.
    const val NET_ERROR = "Can't reach the server. Check your internet connection."
}

/** Shows a failed load's [text] as a toast; a load cancelled because its screen left is no failure. */
fun toastFailure(context: Context, e: Throwable, text: String? = e.message) {
    if (e !is CancellationException) Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/**
 * The company's list at [path], fetched again each time [reload] changes: null until the first
 * answer, empty after a failure, which shows as a toast.
 */
@Composable
fun rememberCompanyList(token: String, path: String, reload: Int): List<JSONObject>? {
    val context = LocalContext.current
    var list by remember { mutableStateOf<List<JSONObject>?>(null) }
    LaunchedEffect(reload) {
        runCatching { Api.getArray(token, path).objs() }
            .onSuccess { list = it }
            .onFailure { list = emptyList(); toastFailure(context, it) }
    }
    return list
}

// The smallest size a tappable control gets (Material's minimum touch target).
val touchTarget = 48.dp

/** The app's panel look: a translucent surface with a thin light border, clipped to [shape]. */
fun Modifier.glass(shape: Shape = RoundedCornerShape(16.dp)): Modifier =
    clip(shape).background(NightSurface.copy(alpha = 0.72f)).border(1.dp, NightSurfaceHigh, shape)

/** The night background with two soft brand-coloured glows behind [content]. */
@Composable
fun AuroraBackground(content: @Composable BoxScope.() -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Night)
            .background(Brush.radialGradient(listOf(BrandBlue.copy(alpha = 0.35f), Color.Transparent)))
            .background(Brush.verticalGradient(listOf(Color.Transparent, BrandTeal.copy(alpha = 0.18f)))),
        content = content,
    )
}

/** The brand mark at [size]. */
@Composable
fun BrandLogo(size: Dp) {
    Image(painterResource(R.drawable.brand_mark), contentDescription = null, modifier = Modifier.size(size).clip(CircleShape))
}

/** A round badge with the initials of [name] (first letters of up to two words). */
@Composable
fun Avatar(name: String, size: Dp) {
    val initials = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.first().uppercase() }.ifEmpty { "?" }
    Box(Modifier.size(size).clip(CircleShape).background(BrandGradient), contentAlignment = Alignment.Center) {
        Text(initials, color = TextHigh, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.38f).sp)
    }
}

/** A full-width gradient button; while [loading] it shows a spinner and takes no taps. */
@Composable
fun GradientButton(text: String, loading: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    val on = enabled && !loading
    Box(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(RoundedCornerShape(16.dp))
            .background(BrandGradient).alpha(if (on) 1f else 0.45f)
            .clickable(enabled = on, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(22.dp), color = TextHigh, strokeWidth = 2.dp)
        else Text(text, color = TextHigh, fontWeight = FontWeight.SemiBold)
    }
}

/** Rings that grow and fade around [content] while [active]; [size] is the content's size. */
@Composable
fun PulseRings(active: Boolean, color: Color, size: Dp, content: @Composable () -> Unit) {
    val t = rememberInfiniteTransition(label = "pulse")
    val p by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1600, easing = LinearEasing)), label = "p")
    Box(Modifier.size(size * 1.8f), contentAlignment = Alignment.Center) {
        if (active) for (k in 0..1) {
            // Two rings half a period apart, each growing to 1.8x while it fades out.
            val f = (p + k * 0.5f) % 1f
            Box(Modifier.size(size).scale(1f + 0.8f * f).alpha(1f - f).clip(CircleShape).background(color.copy(alpha = 0.35f)))
        }
        content()
    }
}

/**
 * A round call control with its label under it. [icon] null shows [label] inside the button
 * instead (keypad digits); [active] lights it up; [tint] colours the button itself.
 */
@Composable
fun RoundAction(
    icon: ImageVector?,
    label: String,
    active: Boolean = false,
    enabled: Boolean = true,
    tint: Color? = null,
    fabSize: Dp = 64.dp,
    contentDescription: String? = null,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.alpha(if (enabled) 1f else 0.4f)) {
        Box(
            Modifier.size(fabSize).clip(CircleShape)
                .background(tint ?: if (active) TextHigh else NightSurfaceHigh)
                .clickable(enabled = enabled, onClick = onClick)
                .semantics { this.contentDescription = contentDescription ?: label },
            contentAlignment = Alignment.Center,
        ) {
            val fg = if (tint == null && active) Night else TextHigh
            if (icon != null) Icon(icon, null, tint = fg, modifier = Modifier.size(fabSize * 0.42f))
            else Text(label, color = fg, fontSize = 24.sp)
        }
        if (icon != null && label.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(label, color = TextLow, fontSize = 12.sp)
        }
    }
}

/** A small rounded label in [color] on a faint fill of the same colour. */
@Composable
fun Pill(text: String, color: Color) {
    Text(
        text, color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.16f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/** A status's wording and colour, drawn by [Chip]. */
data class StatusMeta(val label: String, val color: Color)

/** A [Pill] with [text] in the colour of [style]. */
@Composable
fun Chip(text: String, style: StatusMeta) = Pill(text, style.color)

/** A compact icon-and-label action on a card. */
@Composable
fun SmallAction(label: String, icon: ImageVector, color: Color, onClick: () -> Unit) {
    Row(
        Modifier.heightIn(min = touchTarget).clip(RoundedCornerShape(12.dp)).background(color.copy(alpha = 0.14f))
            .clickable(onClick = onClick).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = color, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = color, fontSize = 13.sp)
    }
}

/** A live-call monitoring button (listen, whisper, barge, transcript). */
@Composable
fun SpyButton(icon: ImageVector, label: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Row(
        modifier.heightIn(min = touchTarget).clip(RoundedCornerShape(12.dp))
            .background(BrandBlue.copy(alpha = if (enabled) 0.22f else 0.08f))
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Icon(icon, null, tint = if (enabled) TextHigh else TextLow, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = if (enabled) TextHigh else TextLow, fontSize = 13.sp)
    }
}

/** A centred title and hint shown where a list has nothing yet. */
@Composable
fun EmptyState(title: String, hint: String) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(hint, color = TextLow, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}
