/*
 * Runs each user journey end to end: every test launches MainActivity through ActivityScenario in
 * Robolectric, with native graphics so screenshots carry real pixels, while the PustakaServer rule
 * answers its network calls. The helpers build on each other, from signIn to openBook to
 * readFirstBook, and each step blocks on the semantics tree until the expected tag or text
 * appears, failing after ten seconds. Tests find nodes only by test tags and exact visible
 * strings, so renaming a tag or rewording a label in the app breaks them. The w360dp-h1200dp
 * qualifier fixes the window size that the layout and pixel checks are measured in.
 */
package com.example

import android.app.Application
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AuthTokenManager
import com.example.data.repository.PustakaRepository
import com.example.stubs.PustakaServer
import com.example.stubs.screenshot
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.common.PDRectangle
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
    /**
     * Order 0 makes this the outer rule, so the server is listening before the compose rule starts
     * and is shut down only after it ends.
     */
    @get:Rule(order = 0)
    val server = PustakaServer()

    /**
     * An empty compose rule launches nothing; each test starts MainActivity itself, and this rule
     * then finds the Compose content it sets.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Counts matching nodes with onAllNodes rather than onNodeWithTag, which would fail at once
     * while the node is still absent; the tag must match exactly, and the wait throws after 10 000
     * ms.
     */
    private fun waitForTag(tag: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.TestTag, tag)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * A node matches only if its text list holds an entry equal to the whole string, so waiting
     * for "1 / 4" is not met by a longer text containing it; a node without text counts as an
     * empty list.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(SemanticsMatcher("text $text") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Gives the slugs of all book items in semantics-tree order by stripping the tag prefix, so
     * the tag ebook_item_biologi-sel gives biologi-sel.
     */
    private fun shownBooks() = compose.onAllNodes(SemanticsMatcher("ebook item") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("ebook_item_") == true
    }).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag].removePrefix("ebook_item_") }

    /**
     * The shown list must equal the slugs exactly, in the same order; one item more or missing
     * keeps it waiting until the timeout.
     */
    private fun waitForBooks(vararg slugs: String) = compose.waitUntil(10_000) { shownBooks() == slugs.toList() }

    /** Lets the typed text reach the view model, then moves the clock past its 400 ms debounce. */
    private fun passSearchDebounce() {
        compose.waitForIdle()
        // Robolectric's main looper runs on a paused clock, so the 500 ms are advanced by hand,
        // 100 ms past the debounce; without the waitForIdle first, the text could reach the view
        // model after the clock had already moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /** Runs the app for three seconds, past the server's two-second delay of slow requests. */
    private fun letSlowAnswersLand() {
        // Uses the wall clock, not the looper clock, because the server's delay runs in real time
        // on its own threads; waitForIdle inside the loop lets each answer be handled as soon as
        // it lands.
        val deadline = System.currentTimeMillis() + 3_000
        while (System.currentTimeMillis() < deadline) {
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    private fun signIn(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Types straight into the login fields, so it needs a start with no stored session.
        compose.onNodeWithTag("login_email_field").performTextInput("siti@sekolah.example")
        compose.onNodeWithTag("login_password_field").performTextInput("rahasia123")
        compose.onNodeWithTag("login_button").performClick()
        waitForTag("catalog_list")
        return scenario
    }

    private fun openBook(slug: String): ActivityScenario<MainActivity> {
        val scenario = signIn()
        waitForTag("ebook_item_$slug")
        compose.onNodeWithTag("ebook_item_$slug").performClick()
        waitForTag("detail_title")
        return scenario
    }

    private fun readFirstBook(): ActivityScenario<MainActivity> {
        val scenario = openBook("fisika-dasar-untuk-sma")
        compose.onNodeWithTag("detail_read_button").performClick()
        waitForText("1 / 4")
        // The indicator and the image are awaited separately, so callers can read the image's
        // bounds straight away; the first book is expected to show four pages.
        waitForTag("pdf_page_image")
        return scenario
    }

    /** Back from the reader to the catalogue, then the detail of a second book. */
    private fun openSecondBookFromTheReader() {
        compose.onNodeWithTag("pdf_back_button").performClick()
        waitForTag("detail_back_button")
        compose.onNodeWithTag("detail_back_button").performClick()
        waitForTag("ebook_item_kimia-di-sekitar-kita")
        compose.onNodeWithTag("ebook_item_kimia-di-sekitar-kita").performClick()
        // Waiting for the tag together with the second title keeps the first book's detail, if
        // still present, from meeting the wait.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasTestTag("detail_title") and hasText("Kimia di Sekitar Kita")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun screen(scenario: ActivityScenario<MainActivity>): Bitmap {
        lateinit var bitmap: Bitmap
        // onActivity runs the block on the main thread before it returns, so the lateinit is set
        // by the time it is read.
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
        // The token manager must be initialised before login so the session can be stored; the
        // activity then starts with it already in place.
        AuthTokenManager.initialize(app)
        runBlocking { PustakaRepository().login("siti@sekolah.example", "rahasia123") }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitForTag("catalog_list")
        compose.onNodeWithText("Siti Rahmawati").assertExists()
        // The catalogue is the only screen, so Back leaves the app.
        scenario.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
    }

    @Test
    fun signInNeedsBothFieldsThenOpensTheCatalogue() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithTag("login_button").performClick()
        waitForText("Email dan password wajib diisi.")
        compose.onNodeWithTag("login_email_field").performTextInput("siti@sekolah.example")
        // The error message is expected to disappear as soon as a field is edited, before the
        // second click.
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
        // Robolectric records the started intent instead of opening anything, so the next started
        // activity carries the page's address.
        assertEquals("https://ebooks.example/daftar", shadowOf(app).nextStartedActivity.dataString)

        // With checkActivities(true), an intent that no activity can handle makes startActivity
        // throw ActivityNotFoundException, which is the case where the app shows RegisterScreen
        // instead.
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
        // PustakaServer matches the lowercased search text in title or author, so these two books
        // come back by their author.
        waitForBooks("sejarah-kerajaan-nusantara", "pergerakan-nasional-indonesia")
        compose.onNodeWithTag("catalog_search_field").performTextClearance()
        passSearchDebounce()

        // The cleared search's fetch and the sejarah chip's slow one give way to the sastra chip's.
        server.slowRequests = "category=sejarah"
        compose.onNodeWithTag("category_chip_sejarah").performClick()
        compose.onNodeWithTag("category_chip_sastra").performClick()
        waitForBooks("kumpulan-puisi-remaja", "cerita-rakyat-jawa-barat", "menulis-cerpen")
        letSlowAnswersLand()
        // Checked again after the held answer has arrived, so a late sejarah list that replaced
        // the sastra one would fail here.
        assertEquals(listOf("kumpulan-puisi-remaja", "cerita-rakyat-jawa-barat", "menulis-cerpen"), shownBooks())
        compose.onNodeWithTag("category_chip_all").performClick()
        // With 14 books at 12 a page, the server gives (14 + 11) / 12 = 2 pages, and page 2 holds
        // the last two books.
        waitForText("Halaman 1 dari 2")
        compose.onNodeWithTag("pagination_next_button").performClick()
        waitForText("Halaman 2 dari 2")
        waitForBooks("astronomi-untuk-pemula", "peluang-dan-kombinatorika")
    }

    @Test
    fun catalogueBarHoldsTheWholeBrandAndTheNameShowsBelowIt() {
        signIn()
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the brand text's layout; a line count of 1 means
        // the text did not wrap at 360 dp.
        compose.onNodeWithText("PUSTAKA DIGITAL").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        assertEquals(1, layouts.single().lineCount)
        compose.onNodeWithText("Siti Rahmawati").assertIsDisplayed()
    }

    @Test
    fun failedRefreshShowsTheErrorAboveTheLastGoodPage() {
        signIn()
        // Shutting the server down makes the refresh fail with a connection error rather than an
        // HTTP status.
        server.close()
        compose.onNodeWithTag("catalog_refresh_button").performClick()
        waitForText("Gagal terhubung ke server. Periksa koneksi internet Anda.")
        compose.onNodeWithText("Coba Lagi").assertIsDisplayed()
        val error = compose.onNodeWithTag("catalog_error").fetchSemanticsNode().boundsInWindow
        // The error's bottom must not pass the list's top, and the first book must still be shown,
        // so the last good page stays beneath the error.
        assertTrue(error.bottom <= compose.onNodeWithTag("catalog_list").fetchSemanticsNode().boundsInWindow.top)
        assertEquals("fisika-dasar-untuk-sma", shownBooks().first())
    }

    @Test
    fun signOutReturnsToLoginAndBackLeavesTheApp() {
        val scenario = signIn()
        compose.onNodeWithTag("catalog_logout_button").performClick()
        waitForTag("login_button")
        // An empty token map shows that the logout request reached the server, not only the local
        // session.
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
        // The file is expected in the app's own external Downloads folder, named by the slug and
        // starting with the PDF header bytes.
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "fisika-dasar-untuk-sma.pdf")
        assertEquals("%PDF", String(file.readBytes().copyOf(4)))
    }

    @Test
    fun readerDrawsThePreviewAndTurnsPages() {
        val scenario = readFirstBook()
        // ContentScale.Fit centres the A6 page at the image's full width; a few rows are left out at
        // its edges.
        val bounds = compose.onNodeWithTag("pdf_page_image").fetchSemanticsNode().boundsInWindow
        // The page's drawn height follows from the image width and A6's ratio of about 1.41: an
        // image 1000 px wide holds a page about 1410 px high, centred on the image's middle.
        val pageHeight = bounds.width * PDRectangle.A6.height / PDRectangle.A6.width
        val bitmap = screen(scenario)
        // Rows run from 4 px inside the page's top to 4 px inside its bottom; each pixel is split
        // into red, green and blue by shifting out bits 16, 8 and 0 of its ARGB value.
        val page = ((bounds.center.y - pageHeight / 2).toInt() + 4 until (bounds.center.y + pageHeight / 2).toInt() - 4).flatMap { y ->
            (bounds.left.toInt() until bounds.right.toInt()).map { x ->
                bitmap.getPixel(x, y).let { listOf(it shr 16 and 0xFF, it shr 8 and 0xFF, it and 0xFF) }
            }
        }
        // PustakaServer fills the band with RGB 0.11, 0.31, 0.85, about 28, 79, 217 out of 255,
        // and writes black text on white; these three checks look for each.
        assertTrue("blue band", page.any { (red, _, blue) -> blue > 180 && red < 60 })
        assertTrue("white paper", page.any { rgb -> rgb.all { it > 240 } })
        assertTrue("dark text", page.any { rgb -> rgb.all { it < 60 } })

        compose.onNodeWithTag("pdf_next_button").performClick()
        waitForText("2 / 4")
        compose.onNodeWithTag("pdf_page_image").performTouchInput { swipeLeft() }
        waitForText("3 / 4")
    }

    @Test
    fun slowPinchZoomsThePage() {
        readFirstBook()
        val image = compose.onNodeWithTag("pdf_page_image")
        // Measures width in window coordinates, which include any scale applied while drawing; the
        // layout size alone would not change when zoomed.
        val drawnWidth = {
            val coordinates = image.fetchSemanticsNode().layoutInfo.coordinates
            coordinates.localToWindow(Offset(coordinates.size.width.toFloat(), 0f)).x - coordinates.localToWindow(Offset.Zero).x
        }
        val before = drawnWidth()
        image.performTouchInput {
            // The fingers move from 100 px apart to 200 px apart over 400 ms, a factor of 2, which
            // the assert expects to within a tenth of the first width.
            pinch(center - Offset(50f, 0f), center - Offset(100f, 0f), center + Offset(50f, 0f), center + Offset(100f, 0f), 400)
        }
        compose.waitForIdle()
        assertEquals(2 * before, drawnWidth(), before / 10)
    }

    @Test
    fun failedPreviewOfASecondBookLoadsOnRetry() {
        readFirstBook()
        openSecondBookFromTheReader()
        // The second book's preview is requested only after the shutdown, so the reader must show
        // its error and no page indicator.
        server.close()
        compose.onNodeWithTag("detail_read_button").performClick()
        waitForTag("pdf_error")
        compose.onNodeWithTag("pdf_page_indicator").assertDoesNotExist()

        // A new PustakaServer binds the same port once the first has shut down; the finally closes
        // it even if the retry fails, since the rule closes only its own instance.
        val restarted = PustakaServer().start()
        try {
            compose.onNodeWithTag("message_action_button").performClick()
            waitForText("1 / 3")
        } finally {
            restarted.close()
        }
    }

    @Test
    fun slowPreviewOfABookLeftGivesWayToTheNextBook() {
        // Only the first book's PDF is held for two seconds, so its preview is still pending when
        // the reader is left.
        server.slowRequests = "fisika-dasar-untuk-sma.pdf"
        openBook("fisika-dasar-untuk-sma")
        compose.onNodeWithTag("detail_read_button").performClick()
        openSecondBookFromTheReader()
        compose.onNodeWithTag("detail_read_button").performClick()
        waitForText("1 / 3")
        letSlowAnswersLand()
        // Once the held PDF has landed, the indicator must still read 1 / 3, so the first book's
        // late answer must not take over.
        compose.onNodeWithText("1 / 3").assertExists()
    }

    @Test
    fun newerVersionShowsAnUpdateDialogThatCanWait() {
        // Adding a map replaces versionCode and versionName in the served file and keeps every
        // other entry, downloadUrl included.
        server.appVersion = server.data.version + mapOf("versionCode" to 2, "versionName" to "1.1.0")
        signIn()
        waitForTag("update_dialog")
        compose.onNodeWithText("Versi 1.1.0").assertExists()
        compose.onNodeWithTag("update_download_button").performClick()
        // The download button is expected to start an activity for the file's downloadUrl, which
        // Robolectric records.
        assertEquals(server.data.version["downloadUrl"], shadowOf(app).nextStartedActivity.dataString)
        compose.onNodeWithTag("update_later_button").performClick()
        compose.onNodeWithTag("update_dialog").assertDoesNotExist()
    }

    @Test
    fun unauthorizedAnswerReturnsToLogin() {
        openBook("biologi-sel")
        // Clearing the server's tokens makes the download, which needs a signed-in user, answer
        // 401.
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
        // Under the night qualifier, the pixel two columns in from the left edge and half-way down
        // must equal this exact opaque colour.
        assertEquals(0xFF020617.toInt(), bitmap.getPixel(2, bitmap.height / 2))
    }
}
