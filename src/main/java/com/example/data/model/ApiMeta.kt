package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Pagination of a list response; from and to are null for an empty page.
 */
@JsonClass(generateAdapter = true)
data class ApiMeta(
    @Json(name = "current_page")
    val currentPage: Int = 1,
    @Json(name = "last_page")
    val lastPage: Int = 1,
    @Json(name = "per_page")
    val perPage: Int = 12,
    @Json(name = "total")
    val total: Int = 0,
    @Json(name = "from")
    val from: Int? = null,
    @Json(name = "to")
    val to: Int? = null
)
