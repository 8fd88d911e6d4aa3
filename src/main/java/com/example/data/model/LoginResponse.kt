/*
 * Holds a login reply in which every field is optional. An absent token_type becomes "Bearer",
 * while an explicit null stays null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginResponse(
    @Json(name = "message")
    val message: String? = null,
    @Json(name = "user")
    val user: User? = null,
    @Json(name = "token")
    val token: String? = null,
    @Json(name = "token_type")
    val tokenType: String? = "Bearer"
)
