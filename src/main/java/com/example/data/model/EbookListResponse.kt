/*
 * Wraps one page of ebooks with optional metadata and links, and an empty list when data is
 * absent.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EbookListResponse(
    @Json(name = "data")
    val data: List<Ebook> = emptyList(),
    @Json(name = "meta")
    val meta: ApiMeta? = null,
    @Json(name = "links")
    val links: ApiLinks? = null
)
