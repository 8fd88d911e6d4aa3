/*
 * Wraps the single Ebook that the detail endpoint returns under "data".
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EbookDetailResponse(
    @Json(name = "data")
    val data: Ebook
)
