package com.example.avrkrdial

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStub

/**
 * The start command (`mvn -B test -Pstart`), not a test: the normal test run leaves it out.
 * Starts the app under Robolectric the way the phone does (AvrkrApp, named in the manifest, then
 * MainActivity), prints the texts on screen and writes a PNG of the screen to the path in system
 * property "screen" (default target/screen.png; relative paths are from the repository's root).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // The backend replacement (stubs/) starts first, and Api is pointed at it.
        System.setProperty("avrkrdial.api", BackendStub().start())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Let start-up settle: work on background threads (real time) and the frames it causes.
        repeat(10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }

        // Every window: the activity's, and any dialog or popup above it.
        val windows = WindowManagerGlobal.getInstance()
        val roots = windows.viewRootNames.map { windows.getRootView(it) }
        println("Texts on screen:")
        roots.flatMap(::texts).forEach { println("  $it") }

        // Each window drawn where its gravity puts it (a dialog centred), dimming what is behind.
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (root in roots) {
            val params = root.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val at = Rect()
            val display = Rect(0, 0, screen.width, screen.height)
            Gravity.apply(params.gravity, root.width, root.height, display, params.x, params.y, at)
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        val file = File(System.getProperty("screen", "target/screen.png"))
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
    }

    /** The texts in a window, in tree order: Compose's semantics texts and plain TextViews. */
    private fun texts(view: View): List<String> = when (view) {
        is RootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A node's text (a text field's in brackets), then its children's. */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
        ) + node.children.flatMap(::texts)
}
