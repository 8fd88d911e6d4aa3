/*
 * Stand-in for the library's REST server, which can't be had here: a small working server on okhttp's
 * MockWebServer, HTTPS on 127.0.0.1:443 for pustaka.example and updates.example. The JVM reaches it
 * through stubs/hosts (-Djdk.net.hosts.file) and trusts its test-only CA, stubs/ca.pem, through
 * stubs/ca.p12. It serves the data of stubs/pustaka-data.json: sign-in with issued tokens, me and
 * logout, categories, e-books searched, filtered and paged, detail, PDF previews and downloads made
 * with PDFBox, and the app's version file.
 */
package com.example.stubs

import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.rules.ExternalResource

class StubUser(val id: Int, val name: String, val email: String, val password: String)

class StubCategory(val id: Int, val name: String, val slug: String)

class StubBook(
    val id: Int,
    val title: String,
    val author: String,
    val category: String,
    val pages: Int,
    @Json(name = "downloads_count") val downloadsCount: Int,
    @Json(name = "published_at") val publishedAt: String,
    val description: String
) {
    val slug: String
        get() = title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
}

class StubData(
    val users: List<StubUser>,
    val categories: List<StubCategory>,
    val ebooks: List<StubBook>,
    val version: Map<String, Any?>
)

/**
 * As a JUnit rule it runs for each test; start() and close() run it by hand.
 */
class PustakaServer : ExternalResource() {
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val jsonAdapter = moshi.adapter(Any::class.java)
    val data: StubData = moshi.adapter(StubData::class.java).fromJson(File("stubs/pustaka-data.json").readText())!!

    /** Tokens that login issued and logout has not ended; clearing them ends every session. */
    val tokens = ConcurrentHashMap<String, StubUser>()

    /** The version file at /app/version.json; a test may serve another. */
    @Volatile
    var appVersion: Map<String, Any?> = data.version

    /** Requests whose path and query hold this text answer two seconds late; a test may set it. */
    @Volatile
    var slowRequests: String? = null

    private val downloads = ConcurrentHashMap<String, Int>()
    private val pdfs = ConcurrentHashMap<String, ByteArray>()
    private val server = MockWebServer()

    fun start(): PustakaServer {
        val ca = HeldCertificate.decode(File("stubs/ca.pem").readText())
        val host = HeldCertificate.Builder()
            .addSubjectAlternativeName("pustaka.example")
            .addSubjectAlternativeName("updates.example")
            .signedBy(ca)
            .build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(host, ca.certificate).build().sslSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request).apply {
                if (slowRequests?.let { it in request.path.orEmpty() } == true) setHeadersDelay(2, TimeUnit.SECONDS)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        return this
    }

    fun close() = server.shutdown()

    override fun before() {
        start()
    }

    override fun after() = close()

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        // The request URL's host comes from a reverse look-up; Host is the name that the client asked for.
        val base = "https://${request.getHeader("Host")}"
        val segments = url.pathSegments
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val user = token?.let { tokens[it] }
        val book = segments.getOrNull(2)?.let { slug -> data.ebooks.firstOrNull { it.slug == slug } }
        // The catalogue is public; the profile, signing out and downloads need a signed-in user.
        val needsUser = segments == listOf("api", "me") || segments == listOf("api", "logout") || segments.getOrNull(3) == "download"
        return when {
            url.encodedPath == "/app/version.json" -> json(200, appVersion)
            segments.take(2) == listOf("storage", "previews") ->
                data.ebooks.firstOrNull { "${it.slug}.pdf" == segments[2] }?.let { pdf(it) } ?: notFound()
            segments.firstOrNull() != "api" -> notFound()
            needsUser && user == null -> json(401, mapOf("message" to "Unauthenticated."))
            segments == listOf("api", "login") && request.method == "POST" -> login(request.body.readUtf8())
            segments == listOf("api", "me") -> json(200, userJson(user!!))
            segments == listOf("api", "logout") && request.method == "POST" -> {
                tokens.remove(token)
                json(200, mapOf("message" to "Logout berhasil."))
            }
            segments == listOf("api", "categories") -> json(200, mapOf("data" to data.categories))
            segments == listOf("api", "ebooks") -> list(url, base)
            segments.getOrNull(1) != "ebooks" || book == null -> notFound()
            segments.size == 3 -> json(200, mapOf("data" to ebookJson(book, base)))
            segments.size == 4 && segments[3] == "preview" -> pdf(book)
            segments.size == 4 && segments[3] == "download" -> {
                downloads.merge(book.slug, book.downloadsCount + 1) { count, _ -> count + 1 }
                pdf(book).setHeader("Content-Disposition", "attachment; filename=\"${book.slug}.pdf\"")
            }
            else -> notFound()
        }
    }

    private fun login(body: String): MockResponse {
        val fields = moshi.adapter(Map::class.java).fromJson(body) ?: emptyMap<String, Any?>()
        val email = fields["email"] as? String
        val password = fields["password"] as? String
        if (email.isNullOrBlank() || password.isNullOrBlank()) {
            return json(422, mapOf("message" to "Email dan password wajib diisi."))
        }
        val user = data.users.firstOrNull { it.email == email && it.password == password }
            ?: return json(401, mapOf("message" to "Email atau password salah."))
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user
        return json(200, mapOf("message" to "Login berhasil.", "user" to userJson(user), "token" to token, "token_type" to "Bearer"))
    }

    /** Title or author holds the search text; the category is matched by slug; pages count from 1. */
    private fun list(url: HttpUrl, base: String): MockResponse {
        val search = url.queryParameter("search")?.lowercase()
        val category = url.queryParameter("category")
        val page = url.queryParameter("page")?.toIntOrNull() ?: 1
        val perPage = url.queryParameter("per_page")?.toIntOrNull() ?: 12
        val found = data.ebooks.filter { book ->
            (search == null || search in book.title.lowercase() || search in book.author.lowercase()) &&
                (category == null || book.category == category)
        }
        val lastPage = maxOf(1, (found.size + perPage - 1) / perPage)
        val items = found.drop((page - 1) * perPage).take(perPage)
        val from = if (items.isEmpty()) null else (page - 1) * perPage + 1
        val pageUrl = { number: Int ->
            "$base${url.encodedPath}".toHttpUrl().newBuilder().encodedQuery(url.encodedQuery)
                .setQueryParameter("page", number.toString()).build().toString()
        }
        return json(200, mapOf(
            "data" to items.map { ebookJson(it, base) },
            "meta" to mapOf(
                "current_page" to page, "last_page" to lastPage, "per_page" to perPage,
                "total" to found.size, "from" to from, "to" to from?.let { it + items.size - 1 }
            ),
            "links" to mapOf(
                "first" to pageUrl(1), "last" to pageUrl(lastPage),
                "prev" to if (page > 1) pageUrl(page - 1) else null,
                "next" to if (page < lastPage) pageUrl(page + 1) else null
            )
        ))
    }

    private fun ebookJson(book: StubBook, base: String) = mapOf(
        "id" to book.id,
        "title" to book.title,
        "slug" to book.slug,
        "author" to book.author,
        "description" to book.description,
        "formatted_file_size" to "%.1f KB".format(pdfBytes(book).size / 1024.0),
        "mime_type" to "application/pdf",
        "downloads_count" to (downloads[book.slug] ?: book.downloadsCount),
        "is_published" to true,
        "published_at" to book.publishedAt,
        "category" to data.categories.first { it.slug == book.category },
        "original_filename" to "${book.slug}.pdf",
        "preview_url" to "$base/storage/previews/${book.slug}.pdf",
        "download_url" to "$base/api/ebooks/${book.slug}/download"
    )

    private fun userJson(user: StubUser) = mapOf("id" to user.id, "name" to user.name, "email" to user.email)

    private fun json(code: Int, body: Any) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(jsonAdapter.toJson(body))

    private fun notFound() = json(404, mapOf("message" to "Tidak ditemukan."))

    private fun pdf(book: StubBook) = MockResponse()
        .setHeader("Content-Type", "application/pdf")
        .setBody(Buffer().write(pdfBytes(book)))

    /** A real PDF of the book's pages, each with its title, its page number and a coloured band. */
    fun pdfBytes(book: StubBook): ByteArray = pdfs.getOrPut(book.slug) {
        PDDocument().use { document ->
            val font = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
            for (number in 1..book.pages) {
                val page = PDPage(PDRectangle.A6)
                document.addPage(page)
                PDPageContentStream(document, page).use { content ->
                    content.setNonStrokingColor(0.11f, 0.31f, 0.85f)
                    content.addRect(20f, 20f, page.mediaBox.width - 40f, 60f)
                    content.fill()
                    content.setNonStrokingColor(0f, 0f, 0f)
                    content.beginText()
                    content.setFont(font, 12f)
                    content.newLineAtOffset(24f, page.mediaBox.height - 48f)
                    content.showText(book.title)
                    content.newLineAtOffset(0f, -24f)
                    content.showText("Halaman $number dari ${book.pages}")
                    content.endText()
                }
            }
            ByteArrayOutputStream().also { document.save(it) }.toByteArray()
        }
    }
}
