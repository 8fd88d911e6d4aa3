/*
 * Converts EbookListResponse to and from JSON with keys data, meta and links. It uses the same
 * mask scheme as the Ebook adapter, except that all three fields have defaults. If every key
 * appeared, the data class constructor is called directly, and otherwise a cached reflective
 * defaults constructor fills in the absent ones. The list adapter it obtains from Moshi in turn
 * relies on whatever adapter Moshi supplies for Ebook.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "UNCHECKED_CAST", "RedundantVisibilityModifier", "UNUSED_PARAMETER")
public class EbookListResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<EbookListResponse>() {
  /**
   * Index 0, 1 and 2 here match the when branches and the mask0 bits in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("data", "meta", "links")

  private val listOfEbookAdapter: JsonAdapter<List<Ebook>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Ebook::class.java), emptySet(),
      "data")

  private val nullableApiMetaAdapter: JsonAdapter<ApiMeta?> = moshi.adapter(ApiMeta::class.java,
      emptySet(), "meta")

  private val nullableApiLinksAdapter: JsonAdapter<ApiLinks?> = moshi.adapter(ApiLinks::class.java,
      emptySet(), "links")

  /**
   * Cached after the first response that lacks a key, and read by any thread afterward.
   */
  @Volatile
  private var constructorRef: Constructor<EbookListResponse>? = null

  /**
   * Capacity 39 is 21 for "GeneratedJsonAdapter(", 17 for "EbookListResponse" and 1 for ')'.
   */
  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("EbookListResponse").append(')') }

  public override fun fromJson(reader: JsonReader): EbookListResponse {
    var data_: List<Ebook>? = null
    var meta: ApiMeta? = null
    var links: ApiLinks? = null
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // An explicit null for "data" throws instead of falling back to the empty-list
            // default, which only an absent key gets.
            data_ = listOfEbookAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_",
                "data", reader)
            mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
            meta = nullableApiMetaAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
            links = nullableApiLinksAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 2).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 means bits 0 to 2 are all cleared, so every key was present. The cast below holds
    // because clearing bit 0 required a non-null list.
    if (mask0 == 0xfffffff8.toInt()) {
      return EbookListResponse(
        data = data_ as List<Ebook>,
        meta = meta,
        links = links
      )
    } else {
      // For example, a body with only "data" leaves mask0 at 0xfffffffe, so meta and links take
      // their defaults here and the null locals for them are ignored.
      val localConstructor: Constructor<EbookListResponse> = this.constructorRef ?:
          EbookListResponse::class.java.getDeclaredConstructor(List::class.java, ApiMeta::class.java,
          ApiLinks::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          data_,
          meta,
          links,
          mask0,
          null
      )
    }
  }

  /**
   * A null value throws, and callers who need null output must wrap the adapter with nullSafe().
   */
  public override fun toJson(writer: JsonWriter, value_: EbookListResponse?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("data")
    listOfEbookAdapter.toJson(writer, value_.data)
    writer.name("meta")
    nullableApiMetaAdapter.toJson(writer, value_.meta)
    writer.name("links")
    nullableApiLinksAdapter.toJson(writer, value_.links)
    writer.endObject()
  }
}
