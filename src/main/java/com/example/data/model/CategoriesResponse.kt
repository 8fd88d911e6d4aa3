/*
 * Wraps the category list under the data key, defaulting to empty.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CategoriesResponse(
    @Json(name = "data") val data: List<Category> = emptyList()
)
