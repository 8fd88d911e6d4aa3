/*
 * Maps the single-key data object to CategoriesResponse, handing the list to a Moshi adapter for
 * List<Category>. A present key goes through the direct constructor. A missing data key leaves bit
 * 1 of mask0 set, so the reflective constructor supplies the empty-list default.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CategoriesResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CategoriesResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("data")

  /**
   * Built from a parameterized List<Category> type, so parsing each element is left to whatever
   * adapter Moshi has for Category.
   */
  private val listOfCategoryAdapter: JsonAdapter<List<Category>> =
      moshi.adapter<List<Category>>(Types.newParameterizedType(List::class.java,
      Category::class.java), emptySet(), "data")

  @Volatile
  private var constructorRef: Constructor<CategoriesResponse>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("CategoriesResponse").append(')') }

  override fun fromJson(reader: JsonReader): CategoriesResponse {
    var data_: List<Category>? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // A JSON null for data throws instead of becoming an empty list.
            data_ = listOfCategoryAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_",
                "data", reader)
            mask0 = mask0 and (1.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -2 means only bit 1 was cleared, that is, data was read.
    if (mask0 == -2) {
      return CategoriesResponse(
        data = data_!!
      )
    }
    // Reached only when data was absent: mask0 is still -1, which tells the constructor to use the
    // default list, and the null data_ passed in is not used.
    val localConstructor: Constructor<CategoriesResponse> = this.constructorRef ?:
        CategoriesResponse::class.java.getDeclaredConstructor(List::class.java, Int::class.java,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        data_,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: CategoriesResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("data")
    listOfCategoryAdapter.toJson(writer, value_.data)
    writer.endObject()
  }
}
