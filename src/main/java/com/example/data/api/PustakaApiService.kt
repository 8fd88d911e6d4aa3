/*
 * Declares the library's HTTP endpoints as suspend functions that Retrofit implements. Every
 * method returns a Retrofit Response, so a non-2xx status such as a 401 arrives as a value with
 * its code and error body instead of an exception, while network failures still throw. JSON bodies
 * go through the Moshi converter set up in RetrofitClient. The @Streaming calls return a raw
 * ResponseBody that the caller must read and close.
 */
package com.example.data.api

import com.example.data.model.AppVersionInfo
import com.example.data.model.CategoriesResponse
import com.example.data.model.EbookDetailResponse
import com.example.data.model.EbookListResponse
import com.example.data.model.LoginRequest
import com.example.data.model.LoginResponse
import com.example.data.model.User
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The library's REST API, relative to RetrofitClient's base URL. Null query values are left out.
 */
interface PustakaApiService {

    @POST("login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @POST("logout")
    suspend fun logout(): Response<Unit>

    @GET("me")
    suspend fun getMe(): Response<User>

    /**
     * page and perPage are non-null, so every request carries both, for example
     * page=2&per_page=12.
     */
    @GET("ebooks")
    suspend fun getEbooks(
        @Query("search") search: String?,
        @Query("category") categorySlug: String?,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int
    ): Response<EbookListResponse>

    @GET("ebooks/{slug}")
    suspend fun getEbookDetail(@Path("slug") slug: String): Response<EbookDetailResponse>

    @GET("categories")
    suspend fun getCategories(): Response<CategoriesResponse>

    @Streaming
    @GET("ebooks/{slug}/preview")
    suspend fun getPdfPreviewStream(@Path("slug") slug: String): Response<ResponseBody>

    @Streaming
    @GET
    suspend fun downloadFileFromUrl(@Url url: String): Response<ResponseBody>

    @Streaming
    @GET("ebooks/{slug}/download")
    suspend fun downloadEbook(@Path("slug") slug: String): Response<ResponseBody>

    @GET
    suspend fun checkAppUpdate(@Url url: String): Response<AppVersionInfo>
}
