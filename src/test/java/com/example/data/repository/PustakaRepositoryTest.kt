/*
 * Drives the data layer directly: it calls PustakaRepository's suspend functions under runBlocking
 * and builds AuthViewModel and UpdateViewModel, against a PustakaServer that the rule starts for
 * each test. setUp initialises the AuthTokenManager singleton and makes a new repository before
 * every test. View-model checks go through waitFor, which keeps draining the main looper so their
 * work can finish. Clearing the server's tokens map expires sessions on the server side.
 */
package com.example.data.repository

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AuthTokenManager
import com.example.stubs.PustakaServer
import com.example.ui.viewmodel.AuthViewModel
import com.example.ui.viewmodel.UpdateViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The data layer as the app joins it: PustakaRepository over RetrofitClient, against the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PustakaRepositoryTest {
    @get:Rule
    val server = PustakaServer()

    private lateinit var tokenManager: AuthTokenManager
    private lateinit var repository: PustakaRepository

    @Before
    fun setUp() {
        AuthTokenManager.initialize(ApplicationProvider.getApplicationContext())
        // initialize has just run, so getInstance is expected to return the manager; the !! fails
        // setUp otherwise.
        tokenManager = AuthTokenManager.getInstance()!!
        repository = PustakaRepository()
    }

    private fun signIn() = runBlocking { repository.login("siti@sekolah.example", "rahasia123") }

    /**
     * Each pass idles the main looper so view-model work posted there runs, then sleeps 10 ms for
     * network threads; after 10 s it fails with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun signInStoresTheSessionOnlyForGoodCredentials() {
        // A wrong password and a blank one are expected to give the same message, and neither may
        // store a session.
        val wrong = runBlocking { repository.login("siti@sekolah.example", "salah") } as ApiResult.Error
        assertEquals("Email atau password yang Anda masukkan salah.", wrong.message)
        val blank = runBlocking { repository.login("siti@sekolah.example", " ") } as ApiResult.Error
        assertEquals("Email atau password yang Anda masukkan salah.", blank.message)
        assertFalse(tokenManager.isLoggedIn)

        val success = signIn() as ApiResult.Success
        assertEquals(success.data.token, tokenManager.getToken())
        assertEquals("Siti Rahmawati", tokenManager.user?.name)
    }

    @Test
    fun storedSessionIsCheckedWithTheServerAtStart() {
        signIn()
        val viewModel = AuthViewModel()
        // AuthViewModel checks any stored session on its own once built, so the test waits for
        // that check to end.
        waitFor { !viewModel.uiState.value.isCheckingSession }
        assertTrue(viewModel.uiState.value.isLoggedIn)
        assertEquals("siti@sekolah.example", viewModel.uiState.value.currentUser?.email)

        server.tokens.clear()
        val expired = runBlocking { repository.checkSession() } as ApiResult.Error
        assertEquals("Sesi Anda telah berakhir. Silakan login kembali.", expired.message)
        // A 401 from the session check is expected to clear the stored token as well.
        assertNull(tokenManager.getToken())
    }

    @Test
    fun signOutEndsTheSessionOnBothSides() {
        signIn()
        runBlocking { repository.logout() }
        assertFalse(tokenManager.isLoggedIn)
        assertTrue(server.tokens.isEmpty())
    }

    @Test
    fun catalogueIsSearchedFilteredAndPaged() {
        signIn()
        val byAuthor = (runBlocking { repository.getEbooks(search = "hendra") } as ApiResult.Success).data
        assertEquals(listOf("sejarah-kerajaan-nusantara", "pergerakan-nasional-indonesia"), byAuthor.data.map { it.slug })
        val byCategory = (runBlocking { repository.getEbooks(categorySlug = "sastra") } as ApiResult.Success).data
        assertTrue(byCategory.data.isNotEmpty() && byCategory.data.all { it.category?.slug == "sastra" })

        val second = (runBlocking { repository.getEbooks(page = 2) } as ApiResult.Success).data
        // 14 books at 12 a page leave ids 13 and 14 for page 2, so from is (2 - 1) x 12 + 1 = 13
        // and to is 13 + 2 - 1 = 14.
        assertEquals(listOf(13, 14), second.data.map { it.id })
        val meta = second.meta!!
        assertEquals(listOf(2, 2, 12, 14, 13, 14), listOf(meta.currentPage, meta.lastPage, meta.perPage, meta.total, meta.from, meta.to))
        // prev keeps per_page and sets page to 1; next is null because page 2 is the last.
        assertEquals("https://pustaka.example/api/ebooks?per_page=12&page=1", second.links?.prev)
        assertNull(second.links?.next)

        val categories = (runBlocking { repository.getCategories() } as ApiResult.Success).data
        assertEquals(listOf("sains", "sejarah", "sastra", "matematika"), categories.map { it.slug })
    }

    @Test
    fun detailOfAKnownBookAndA404() {
        signIn()
        val ebook = (runBlocking { repository.getEbookDetail("biologi-sel") } as ApiResult.Success).data
        assertEquals("Biologi Sel", ebook.title)
        assertEquals("Sains", ebook.category?.name)
        assertEquals("https://pustaka.example/storage/previews/biologi-sel.pdf", ebook.previewUrl)

        val missing = runBlocking { repository.getEbookDetail("tidak-ada") } as ApiResult.Error
        assertEquals("Gagal memuat detail e-book (Kode: 404)", missing.message)
    }

    @Test
    fun previewAndDownloadBodiesArePdfs() {
        signIn()
        val ebook = (runBlocking { repository.getEbookDetail("biologi-sel") } as ApiResult.Success).data
        // fetchPdfPreviewStream is expected to accept either a full preview URL or a bare slug.
        for (source in listOf(ebook.previewUrl!!, ebook.slug)) {
            val body = (runBlocking { repository.fetchPdfPreviewStream(source) } as ApiResult.Success).data
            assertEquals("%PDF", body.use { String(it.bytes().copyOf(4)) })
        }
        val download = (runBlocking { repository.downloadEbook(ebook.slug) } as ApiResult.Success).data
        // The length is read before the body is consumed, and it must equal the number of bytes
        // then read.
        val length = download.contentLength()
        assertEquals(length, download.use { it.bytes().size.toLong() })
        val after = (runBlocking { repository.getEbookDetail(ebook.slug) } as ApiResult.Success).data
        // The server counts each download, so the detail fetched afterwards shows one more.
        assertEquals(ebook.downloadsCount!! + 1, after.downloadsCount)
    }

    @Test
    fun updateCheckComparesVersionCodesAndKeepsForcedUpdates() {
        val viewModel = UpdateViewModel()
        fun check() {
            viewModel.checkForUpdate()
            // checkForUpdate works in the background, so each check waits until isChecking is
            // false again.
            waitFor { !viewModel.uiState.value.isChecking }
        }
        check()
        assertFalse(viewModel.uiState.value.updateAvailable)

        server.appVersion = server.data.version + mapOf("versionCode" to 2, "versionName" to "1.1.0")
        check()
        assertTrue(viewModel.uiState.value.updateAvailable)
        assertEquals("1.1.0", viewModel.uiState.value.versionInfo?.versionName)
        viewModel.dismissOptionalUpdate()
        assertFalse(viewModel.uiState.value.updateAvailable)

        server.appVersion = server.data.version + mapOf("versionCode" to 2, "forceUpdate" to true)
        check()
        // With forceUpdate true, dismissing must leave the update showing.
        viewModel.dismissOptionalUpdate()
        assertTrue(viewModel.uiState.value.updateAvailable)
    }

    @Test
    fun unauthorizedAnswerEndsTheStoredSession() {
        signIn()
        val viewModel = AuthViewModel()
        waitFor { !viewModel.uiState.value.isCheckingSession }
        server.tokens.clear()

        val result = runBlocking { repository.downloadEbook("biologi-sel") } as ApiResult.Error
        // The message carries the HTTP code, and the stored token is cleared at once.
        assertEquals("Gagal mengunduh file e-book (Kode: 401)", result.message)
        assertNull(tokenManager.getToken())
        // The view model notices the cleared session on its own, so the test waits for it to sign
        // out.
        waitFor { !viewModel.uiState.value.isLoggedIn }
        assertEquals("Sesi Anda telah berakhir. Silakan login kembali.", viewModel.uiState.value.errorMessage)
    }
}
