package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Page URLs of a list response; prev and next are null at either end.
 */
@JsonClass(generateAdapter = true)
data class ApiLinks(
    @Json(name = "first")
    val first: String? = null,
    @Json(name = "last")
    val last: String? = null,
    @Json(name = "prev")
    val prev: String? = null,
    @Json(name = "next")
    val next: String? = null
)
