/*
 * Version-check payload where every property has a default, so any key missing from the JSON falls
 * back; versionCode, versionName and forceUpdate are non-null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppVersionInfo(
    @Json(name = "versionCode") val versionCode: Int = 1,
    @Json(name = "versionName") val versionName: String = "1.0.0",
    @Json(name = "title") val title: String? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "downloadUrl") val downloadUrl: String? = null,
    @Json(name = "forceUpdate") val forceUpdate: Boolean = false
)
