/*
 * Reads and writes the six-key pagination object as ApiMeta. fromJson walks the object once,
 * matching each key against options and storing its value in a local. It also clears that key's
 * bit in mask0, and after the loop the mask picks either the plain constructor or a reflective one
 * that fills missing parameters from their declared defaults. toJson writes all six keys in a
 * fixed order through the same two delegate adapters. The cached constructor is the only mutable
 * state.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiMetaJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ApiMeta>() {
  /**
   * selectName returns the index of a key in this list, so the order here must match the when
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("current_page", "last_page",
      "per_page", "total", "from", "to")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
      "currentPage")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
      emptySet(), "from")

  @Volatile
  private var constructorRef: Constructor<ApiMeta>? = null

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("ApiMeta").append(')') }

  override fun fromJson(reader: JsonReader): ApiMeta {
    var currentPage: Int? = 0
    var lastPage: Int? = 0
    var perPage: Int? = 0
    var total: Int? = 0
    var from: Int? = null
    var to: Int? = null
    // All bits start set and each key read clears its own bit, so a bit still set after the loop
    // marks a parameter that must take its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // A JSON null for a non-null field throws here instead of falling back to a default;
            // an absent key is the only way to get the default.
            currentPage = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("currentPage",
                "current_page", reader)
            mask0 = mask0 and (1.inv())
        }
        1 -> {
            lastPage = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastPage",
                "last_page", reader)
            mask0 = mask0 and (2.inv())
        }
        2 -> {
            perPage = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("perPage", "per_page",
                reader)
            mask0 = mask0 and (4.inv())
        }
        3 -> {
            total = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total", "total",
                reader)
            mask0 = mask0 and (8.inv())
        }
        4 -> {
            // An explicit JSON null still clears the bit, so a present null yields from = null
            // rather than the declared default.
            from = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and (16.inv())
        }
        5 -> {
            to = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and (32.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All six fields were present, so no defaults are needed.
    if (mask0 == -64) {
      return ApiMeta(
        currentPage = currentPage!!,
        lastPage = lastPage!!,
        perPage = perPage!!,
        total = total!!,
        from = from,
        to = to
      )
    }
    // Example: if only current_page and total are present, mask0 = -1 & ~1 & ~8 = -10. The set
    // bits 2, 4, 16 and 32 make lastPage, perPage, from and to take their declared defaults, and
    // the 0 or null locals passed for them are not used.
    val localConstructor: Constructor<ApiMeta> = this.constructorRef ?:
        ApiMeta::class.java.getDeclaredConstructor(Int::class.java, Int::class.java, Int::class.java,
        Int::class.java, Int::class.javaObjectType, Int::class.javaObjectType, Int::class.java,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        currentPage,
        lastPage,
        perPage,
        total,
        from,
        to,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: ApiMeta?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("current_page")
    intAdapter.toJson(writer, value_.currentPage)
    writer.name("last_page")
    intAdapter.toJson(writer, value_.lastPage)
    writer.name("per_page")
    intAdapter.toJson(writer, value_.perPage)
    writer.name("total")
    intAdapter.toJson(writer, value_.total)
    writer.name("from")
    nullableIntAdapter.toJson(writer, value_.from)
    writer.name("to")
    nullableIntAdapter.toJson(writer, value_.to)
    writer.endObject()
  }
}
