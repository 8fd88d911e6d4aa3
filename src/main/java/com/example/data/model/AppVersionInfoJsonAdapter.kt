/*
 * Converts AppVersionInfo to and from JSON, using key names identical to its property names.
 * fromJson reads the object once, hands each value to an int, string, nullable string or boolean
 * adapter, and clears a bit in mask0 for each key seen. If all six keys appeared, the final mask
 * selects the direct constructor; otherwise the reflective constructor fills the rest from
 * defaults. toJson always emits all six keys in declaration order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AppVersionInfoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AppVersionInfo>() {
  /**
   * selectName returns indexes in this order, so it must match the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("versionCode", "versionName",
      "title", "message", "downloadUrl", "forceUpdate")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
      "versionCode")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "versionName")

  /**
   * Kept separate from stringAdapter because title, message and downloadUrl accept null; a null
   * from stringAdapter or booleanAdapter is rejected by unexpectedNull in fromJson.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "title")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
      emptySet(), "forceUpdate")

  @Volatile
  private var constructorRef: Constructor<AppVersionInfo>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("AppVersionInfo").append(')') }

  override fun fromJson(reader: JsonReader): AppVersionInfo {
    var versionCode: Int? = 0
    var versionName: String? = null
    var title: String? = null
    var message: String? = null
    var downloadUrl: String? = null
    // When a key is missing, its mask bit stays set and the constructor uses the property default,
    // so these initial 0, null and false values never reach the object in that case.
    var forceUpdate: Boolean? = false
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            versionCode = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("versionCode",
                "versionCode", reader)
            mask0 = mask0 and (1.inv())
        }
        1 -> {
            // An explicit null for a non-null property throws rather than falling back to the
            // default, unlike an absent key.
            versionName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("versionName",
                "versionName", reader)
            mask0 = mask0 and (2.inv())
        }
        2 -> {
            title = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (4.inv())
        }
        3 -> {
            message = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (8.inv())
        }
        4 -> {
            downloadUrl = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (16.inv())
        }
        5 -> {
            forceUpdate = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("forceUpdate",
                "forceUpdate", reader)
            mask0 = mask0 and (32.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Unknown keys were skipped in the loop, so extra fields in the payload never cause a failure.
    reader.endObject()
    // All six fields were present, so no defaults are needed.
    if (mask0 == -64) {
      return AppVersionInfo(
        versionCode = versionCode!!,
        versionName = versionName!!,
        title = title,
        message = message,
        downloadUrl = downloadUrl,
        forceUpdate = forceUpdate!!
      )
    }
    // Example: a payload with only versionCode and forceUpdate gives mask0 = -1 & ~1 & ~32 = -34,
    // so versionName becomes "1.0.0" and title, message and downloadUrl become null, all from the
    // model's defaults.
    val localConstructor: Constructor<AppVersionInfo> = this.constructorRef ?:
        AppVersionInfo::class.java.getDeclaredConstructor(Int::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, Boolean::class.java,
        Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        versionCode,
        versionName,
        title,
        message,
        downloadUrl,
        forceUpdate,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: AppVersionInfo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("versionCode")
    intAdapter.toJson(writer, value_.versionCode)
    writer.name("versionName")
    stringAdapter.toJson(writer, value_.versionName)
    writer.name("title")
    nullableStringAdapter.toJson(writer, value_.title)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("downloadUrl")
    nullableStringAdapter.toJson(writer, value_.downloadUrl)
    writer.name("forceUpdate")
    booleanAdapter.toJson(writer, value_.forceUpdate)
    writer.endObject()
  }
}
