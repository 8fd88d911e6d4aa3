/*
 * Builds the app's single Retrofit stack on first use: a Moshi instance, which AuthTokenManager
 * also uses to store the user, an OkHttp client with a header interceptor, and the
 * PustakaApiService built from them. The interceptor reads the token on every request, so a saved
 * or cleared token takes effect on the next call.
 */
package com.example.data.api

import com.example.data.local.AuthTokenManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object RetrofitClient {
    private const val BASE_URL = "https://pustaka.example/api/"

    /**
     * Classes with a generated *JsonAdapter use it; the factory reflects the others.
     */
    val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Sends the stored token; a 401 to a request that carried one ends the stored session.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val tokenManager = AuthTokenManager.getInstance()
            // Until AuthTokenManager.initialize has run, getInstance() is null, so requests carry
            // only the Accept header.
            val token = tokenManager?.getToken()
            val request = chain.request().newBuilder()
                .header("Accept", "application/json")
                .apply { if (!token.isNullOrBlank()) header("Authorization", "Bearer $token") }
                .build()
            val response = chain.proceed(request)
            if (response.code == 401 && !token.isNullOrBlank()) {
                tokenManager?.clearToken()
                tokenManager?.sessionInvalidFlow?.tryEmit(Unit)
            }
            // The 401 is still returned, so the caller sees it after the session has been cleared.
            response
        }
        .build()

    val apiService: PustakaApiService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(PustakaApiService::class.java)
}
