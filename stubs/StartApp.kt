/*
 * The README's start command (mvn test -Dtest=StartApp): launches MainActivity under Robolectric, the
 * Android host here, with the server stand-in running, prints the visible text of the app's first
 * screen and saves that screen as target/start-screen.png. It checks nothing; the tests do.
 */
package com.example.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.example.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule(order = 0)
    val server = PustakaServer()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasText("Memeriksa status sesi", substring = true)).fetchSemanticsNodes().isEmpty()
            }
            compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
                val text = node.config.getOrNull(SemanticsProperties.Text) ?: listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))
                text.joinToString(" ").takeIf { it.isNotBlank() }?.let(::println)
            }
            scenario.onActivity { activity ->
                File("target/start-screen.png").outputStream().use { screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}

/**
 * The activity's whole window as it is drawn (under GraphicsMode NATIVE).
 */
fun screenshot(activity: Activity): Bitmap {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap
}
