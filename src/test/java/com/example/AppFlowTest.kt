package com.example

import android.app.Application
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AuthTokenManager
import com.example.data.repository.PustakaRepository
import com.example.stubs.PustakaServer
import com.example.stubs.screenshot
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Each job as its users reach it: MainActivity launched by the host, against the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
class AppFlowTest {
    @get:Rule(order = 0)
    val server = PustakaServer()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun waitForTag(tag: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.TestTag, tag)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(SemanticsMatcher("text $text") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }).fetchSemanticsNodes().isNotEmpty()
    }

    private fun shownBooks() = compose.onAllNodes(SemanticsMatcher("ebook item") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("ebook_item_") == true
    }).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag].removePrefix("ebook_item_") }

    private fun waitForBooks(vararg slugs: String) = compose.waitUntil(10_000) { shownBooks() == slugs.toList() }

    /** Lets the typed text reach the view model, then moves the clock past its 400 ms debounce. */
    private fun passSearchDebounce() {
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun signIn(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithTag("login_email_field").performTextInput("siti@sekolah.example")
        compose.onNodeWithTag("login_password_field").performTextInput("rahasia123")
        compose.onNodeWithTag("login_button").performClick()
        waitForTag("catalog_list")
        return scenario
    }

    private fun openBook(slug: String) {
        signIn()
        waitForTag("ebook_item_$slug")
        compose.onNodeWithTag("ebook_item_$slug").performClick()
        waitForTag("detail_title")
    }

    private fun screen(scenario: ActivityScenario<MainActivity>): Bitmap {
        lateinit var bitmap: Bitmap
        scenario.onActivity { bitmap = screenshot(it) }
        return bitmap
    }

    @Test
    fun startShowsLoginWithoutASession() {
        ActivityScenario.launch(MainActivity::class.java)
        waitForTag("login_button")
        compose.onNodeWithText("Pustaka Digital").assertExists()
    }

    @Test
    fun startWithAStoredSessionOpensTheCatalogue() {
        AuthTokenManager.initialize(app)
        runBlocking { PustakaRepository().login("siti@sekolah.example", "rahasia123") }
        ActivityScenario.launch(MainActivity::class.java)
        waitForTag("catalog_list")
        compose.onNodeWithText("Siti Rahmawati").assertExists()
    }

    @Test
    fun signInNeedsBothFieldsThenOpensTheCatalogue() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithTag("login_button").performClick()
        waitForText("Email dan password wajib diisi.")
        compose.onNodeWithTag("login_email_field").performTextInput("siti@sekolah.example")
        compose.onNodeWithTag("login_error_message").assertDoesNotExist()
        compose.onNodeWithTag("login_password_field").performTextInput("rahasia123")
        compose.onNodeWithTag("login_button").performClick()
        waitForText("Fisika Dasar untuk SMA")
        compose.onNodeWithText("Siti Rahmawati").assertExists()
    }

    @Test
    fun registerLinkOpensTheWebPageOrTheInAppScreen() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithTag("register_link").performClick()
        assertEquals("https://ebooks.example/daftar", shadowOf(app).nextStartedActivity.dataString)

        shadowOf(app).checkActivities(true)
        compose.onNodeWithTag("register_link").performClick()
        waitForTag("register_info")
        compose.onNodeWithTag("register_back_button").performClick()
        waitForTag("login_button")
    }

    @Test
    fun catalogueSearchCategoryAndNextPage() {
        signIn()
        compose.onNodeWithTag("catalog_search_field").performTextInput("hendra")
        passSearchDebounce()
        waitForBooks("sejarah-kerajaan-nusantara", "pergerakan-nasional-indonesia")
        compose.onNodeWithTag("catalog_search_field").performTextClearance()
        passSearchDebounce()

        compose.onNodeWithTag("category_chip_sastra").performClick()
        waitForBooks("kumpulan-puisi-remaja", "cerita-rakyat-jawa-barat", "menulis-cerpen")
        compose.onNodeWithTag("category_chip_all").performClick()
        waitForText("Halaman 1 dari 2")
        compose.onNodeWithTag("pagination_next_button").performClick()
        waitForText("Halaman 2 dari 2")
        waitForBooks("astronomi-untuk-pemula", "peluang-dan-kombinatorika")
    }

    @Test
    fun signOutReturnsToLoginAndBackLeavesTheApp() {
        val scenario = signIn()
        compose.onNodeWithTag("catalog_logout_button").performClick()
        waitForTag("login_button")
        assertTrue(server.tokens.isEmpty())
        scenario.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
    }

    @Test
    fun bookDetailShowsItsFieldsAndBackReturns() {
        openBook("fisika-dasar-untuk-sma")
        for (text in listOf("Fisika Dasar untuk SMA", "Dewi Lestari Putri", "Sains", "120 kali", "2024-01-15")) {
            compose.onNodeWithText(text).assertExists()
        }
        compose.onNodeWithTag("detail_back_button").performClick()
        waitForTag("catalog_list")
    }

    @Test
    fun downloadSavesTheFileAndSaysSo() {
        openBook("fisika-dasar-untuk-sma")
        compose.onNodeWithTag("detail_download_button").performClick()
        // The label turns back from "Mengunduh..." in the step that shows the Toast.
        waitForText("Unduh")
        assertEquals("E-book 'Fisika Dasar untuk SMA' berhasil diunduh ke folder Downloads.", ShadowToast.getTextOfLatestToast())
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "fisika-dasar-untuk-sma.pdf")
        assertEquals("%PDF", String(file.readBytes().copyOf(4)))
    }

    @Test
    fun readerDrawsThePreviewAndTurnsPages() {
        val scenario = signIn()
        compose.onNodeWithTag("ebook_item_fisika-dasar-untuk-sma").performClick()
        waitForTag("detail_read_button")
        compose.onNodeWithTag("detail_read_button").performClick()
        waitForText("1 / 4")
        waitForTag("pdf_page_image")
        // The page's blue band shows only where the page was drawn.
        val bounds = compose.onNodeWithTag("pdf_page_image").fetchSemanticsNode().boundsInWindow
        val bitmap = screen(scenario)
        val blue = (bounds.top.toInt() until bounds.bottom.toInt()).any { y ->
            (bounds.left.toInt() until bounds.right.toInt()).any { x ->
                val pixel = bitmap.getPixel(x, y)
                (pixel and 0xFF) > 180 && (pixel shr 16 and 0xFF) < 60
            }
        }
        assertTrue(blue)

        compose.onNodeWithTag("pdf_next_button").performClick()
        waitForText("2 / 4")
        compose.onNodeWithTag("pdf_page_image").performTouchInput { swipeLeft() }
        waitForText("3 / 4")
    }

    @Test
    fun newerVersionShowsAnUpdateDialogThatCanWait() {
        server.appVersion = server.data.version + mapOf("versionCode" to 2, "versionName" to "1.1.0")
        signIn()
        waitForTag("update_dialog")
        compose.onNodeWithText("Versi 1.1.0").assertExists()
        compose.onNodeWithTag("update_download_button").performClick()
        assertEquals(server.data.version["downloadUrl"], shadowOf(app).nextStartedActivity.dataString)
        compose.onNodeWithTag("update_later_button").performClick()
        compose.onNodeWithTag("update_dialog").assertDoesNotExist()
    }

    @Test
    fun unauthorizedAnswerReturnsToLogin() {
        openBook("biologi-sel")
        server.tokens.clear()
        compose.onNodeWithTag("detail_download_button").performClick()
        waitForText("Sesi Anda telah berakhir. Silakan login kembali.")
        compose.onNodeWithTag("login_button").assertExists()
    }

    @Test
    @Config(qualifiers = "+night")
    fun darkThemeFollowsTheSystem() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitForTag("login_button")
        val bitmap = screen(scenario)
        assertEquals(0xFF020617.toInt(), bitmap.getPixel(2, bitmap.height / 2))
    }
}
