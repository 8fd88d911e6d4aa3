package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * id, title and slug are required; every other field may be absent and then stays null.
 */
@JsonClass(generateAdapter = true)
data class Ebook(
    @Json(name = "id")
    val id: Int,
    @Json(name = "title")
    val title: String,
    @Json(name = "slug")
    val slug: String,
    @Json(name = "author")
    val author: String? = null,
    @Json(name = "description")
    val description: String? = null,
    @Json(name = "cover_path")
    val coverPath: String? = null,
    @Json(name = "cover_url")
    val coverUrl: String? = null,
    @Json(name = "formatted_file_size")
    val formattedFileSize: String? = null,
    @Json(name = "mime_type")
    val mimeType: String? = null,
    @Json(name = "downloads_count")
    val downloadsCount: Int? = null,
    @Json(name = "is_published")
    val isPublished: Boolean? = null,
    @Json(name = "published_at")
    val publishedAt: String? = null,
    @Json(name = "category")
    val category: Category? = null,
    @Json(name = "original_filename")
    val originalFilename: String? = null,
    @Json(name = "preview_url")
    val previewUrl: String? = null,
    @Json(name = "download_url")
    val downloadUrl: String? = null
)
