/*
 * Wraps the remote e-book API in suspend functions that each switch to Dispatchers.IO, call one
 * PustakaApiService endpoint and turn the outcome into an ApiResult instead of throwing. Session
 * state flows through the optional AuthTokenManager: login stores the token and user, checkSession
 * refreshes or clears them, and logout clears them in every path. The catalog, detail, category,
 * PDF, download and update calls share one pattern. A 2xx response with a body becomes Success,
 * any other status becomes an Error carrying the status code, and a thrown exception becomes an
 * Error with that exception attached.
 */
package com.example.data.repository

import com.example.data.api.PustakaApiService
import com.example.data.api.RetrofitClient
import com.example.data.local.AuthTokenManager
import com.example.data.model.AppVersionInfo
import com.example.data.model.Category
import com.example.data.model.Ebook
import com.example.data.model.EbookListResponse
import com.example.data.model.LoginRequest
import com.example.data.model.LoginResponse
import com.example.data.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

/**
 * Both dependencies default to shared instances, and the token manager may be null. Every use of
 * it goes through a safe call, so with no manager isLoggedIn is false, currentUser is null and
 * nothing is stored.
 */
class PustakaRepository(
    private val apiService: PustakaApiService = RetrofitClient.apiService,
    private val tokenManager: AuthTokenManager? = AuthTokenManager.getInstance()
) {

    val isLoggedIn: Boolean
        get() = tokenManager?.isLoggedIn ?: false

    val currentUser: User?
        get() = tokenManager?.user

    /**
     * Success needs a 2xx response, a body and a token that is neither null nor blank. A 200 reply
     * with an empty token becomes an Error and stores nothing.
     */
    suspend fun login(email: String, password: String): ApiResult<LoginResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val response = apiService.login(LoginRequest(email, password))
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    val token = body.token
                    if (!token.isNullOrBlank()) {
                        // Stores the returned user with the token, so currentUser is filled
                        // without another request. If tokenManager is null this step is skipped,
                        // but Success is still returned.
                        tokenManager?.saveToken(token, body.user)
                        ApiResult.Success(body)
                    } else {
                        ApiResult.Error("Login berhasil namun token tidak ditemukan.")
                    }
                } else {
                    val errorCode = response.code()
                    // For example, 401 or 422 give the wrong-credentials message and 403 gives the
                    // access-denied one. A 500 gives the generic message ending in (Kode: 500).
                    val message = when (errorCode) {
                        401, 422 -> "Email atau password yang Anda masukkan salah."
                        403 -> "Akses ditolak. Akun Anda tidak aktif atau tidak memiliki izin."
                        else -> "Gagal login. Silakan coba lagi (Kode: $errorCode)."
                    }
                    ApiResult.Error(message)
                }
            } catch (e: Exception) {
                // Any thrown exception, such as a network failure or a body that cannot be parsed,
                // is reported as a connection problem with the exception attached.
                ApiResult.Error("Gagal terhubung ke server. Periksa koneksi internet Anda.", e)
            }
        }
    }

    /**
     * Returns Success(true) in every path, because the local token is cleared in finally whether
     * the server call succeeds or throws.
     */
    suspend fun logout(): ApiResult<Boolean> {
        return withContext(Dispatchers.IO) {
            try {
                apiService.logout()
            } catch (e: Exception) {
                // Network fall back to clear locally
            } finally {
                tokenManager?.clearToken()
            }
            ApiResult.Success(true)
        }
    }

    suspend fun checkSession(): ApiResult<User> {
        return withContext(Dispatchers.IO) {
            val token = tokenManager?.getToken()
            // A missing or blank token ends the check without a network call. Clearing first
            // leaves no stale user behind.
            if (token.isNullOrBlank()) {
                tokenManager?.clearToken()
                return@withContext ApiResult.Error("Belum login. Silakan masuk terlebih dahulu.")
            }

            try {
                val response = apiService.getMe()
                if (response.isSuccessful && response.body() != null) {
                    val user = response.body()!!
                    // Saves the same token again with the fresh user, so the cached profile
                    // follows the server.
                    tokenManager?.saveToken(token, user)
                    ApiResult.Success(user)
                } else {
                    // Only a 401 discards the token. Other failing statuses, such as 500, keep the
                    // stored session but still report an Error.
                    if (response.code() == 401) {
                        tokenManager?.clearToken()
                    }
                    ApiResult.Error("Sesi Anda telah berakhir. Silakan login kembali.")
                }
            } catch (e: Exception) {
                // Return cached user if the server cannot be reached
                val cachedUser = tokenManager?.user
                // When the server cannot be reached but a user is cached, the session counts as
                // valid, so the app can open offline.
                if (cachedUser != null) {
                    ApiResult.Success(cachedUser)
                } else {
                    ApiResult.Error("Gagal memverifikasi sesi ke server.", e)
                }
            }
        }
    }

    suspend fun getEbooks(
        search: String? = null,
        categorySlug: String? = null,
        page: Int = 1,
        perPage: Int = 12
    ): ApiResult<EbookListResponse> {
        return withContext(Dispatchers.IO) {
            try {
                // Blank filters are sent as null, so a search of "  " acts like no search. The
                // page and perPage values pass through unchecked and default to 1 and 12.
                val response = apiService.getEbooks(
                    search = if (search.isNullOrBlank()) null else search,
                    categorySlug = if (categorySlug.isNullOrBlank()) null else categorySlug,
                    page = page,
                    perPage = perPage
                )
                if (response.isSuccessful && response.body() != null) {
                    ApiResult.Success(response.body()!!)
                } else {
                    ApiResult.Error("Gagal memuat katalog e-book (Kode: ${response.code()})")
                }
            } catch (e: Exception) {
                ApiResult.Error("Gagal terhubung ke server. Periksa koneksi internet Anda.", e)
            }
        }
    }

    suspend fun getEbookDetail(slug: String): ApiResult<Ebook> {
        return withContext(Dispatchers.IO) {
            try {
                val response = apiService.getEbookDetail(slug)
                // Also checks the nested data field, so a successful reply whose wrapper has no
                // data is reported as an Error with the status code.
                if (response.isSuccessful && response.body()?.data != null) {
                    ApiResult.Success(response.body()!!.data)
                } else {
                    ApiResult.Error("Gagal memuat detail e-book (Kode: ${response.code()})")
                }
            } catch (e: Exception) {
                ApiResult.Error("Gagal terhubung ke server saat memuat detail.", e)
            }
        }
    }

    suspend fun getCategories(): ApiResult<List<Category>> {
        return withContext(Dispatchers.IO) {
            try {
                val response = apiService.getCategories()
                if (response.isSuccessful && response.body() != null) {
                    ApiResult.Success(response.body()!!.data)
                } else {
                    ApiResult.Error("Gagal memuat daftar kategori (Kode: ${response.code()})")
                }
            } catch (e: Exception) {
                ApiResult.Error("Gagal terhubung ke server kategori.", e)
            }
        }
    }

    suspend fun fetchPdfPreviewStream(previewUrlOrSlug: String): ApiResult<ResponseBody> {
        return withContext(Dispatchers.IO) {
            try {
                // Absolute URLs are downloaded directly; anything else is treated as a slug
                val response = if (previewUrlOrSlug.startsWith("http://") || previewUrlOrSlug.startsWith("https://")) {
                    apiService.downloadFileFromUrl(previewUrlOrSlug)
                } else {
                    apiService.getPdfPreviewStream(previewUrlOrSlug)
                }

                if (response.isSuccessful && response.body() != null) {
                    // The raw ResponseBody is handed to the caller, which must read and close it.
                    ApiResult.Success(response.body()!!)
                } else {
                    ApiResult.Error("Gagal memuat PDF preview (Kode: ${response.code()})")
                }
            } catch (e: Exception) {
                ApiResult.Error("Gagal mengunduh file PDF untuk dibaca.", e)
            }
        }
    }

    suspend fun downloadEbook(slug: String): ApiResult<ResponseBody> {
        return withContext(Dispatchers.IO) {
            try {
                val response = apiService.downloadEbook(slug)
                if (response.isSuccessful && response.body() != null) {
                    // As with the preview, the caller receives the open body and is responsible
                    // for consuming and closing it.
                    ApiResult.Success(response.body()!!)
                } else {
                    ApiResult.Error("Gagal mengunduh file e-book (Kode: ${response.code()})")
                }
            } catch (e: Exception) {
                ApiResult.Error("Gagal terhubung ke server saat mengunduh e-book.", e)
            }
        }
    }

    suspend fun checkAppUpdate(url: String): ApiResult<AppVersionInfo> {
        return withContext(Dispatchers.IO) {
            try {
                // The url argument is passed through to checkAppUpdate as given, and a 2xx body is
                // returned unchanged as the version info.
                val response = apiService.checkAppUpdate(url)
                if (response.isSuccessful && response.body() != null) {
                    ApiResult.Success(response.body()!!)
                } else {
                    ApiResult.Error("Gagal memeriksa pembaruan aplikasi (Kode: ${response.code()})")
                }
            } catch (e: Exception) {
                ApiResult.Error("Koneksi gagal saat memeriksa pembaruan aplikasi.", e)
            }
        }
    }
}
