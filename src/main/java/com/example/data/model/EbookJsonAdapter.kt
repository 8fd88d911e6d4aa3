/*
 * Converts Ebook objects to and from JSON objects whose keys are snake_case names. fromJson reads
 * the object once, maps each key to an index through the options table, stores the value in a
 * local, and clears one bit in mask0 for each optional field it sees. It then calls the primary
 * constructor directly if every optional key appeared, and otherwise calls a cached reflective
 * defaults constructor. toJson writes all sixteen fields in a fixed order. Both directions share
 * the per-type adapters, which are resolved once from Moshi when the adapter is built.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "UNCHECKED_CAST", "RedundantVisibilityModifier", "UNUSED_PARAMETER")
public class EbookJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Ebook>() {
  /**
   * The position of each name here is the index that selectName returns, the branch in fromJson's
   * when, and the bit in mask0. Reordering one name without the others would send values to the
   * wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "title", "slug", "author",
      "description", "cover_path", "cover_url", "formatted_file_size", "mime_type",
      "downloads_count", "is_published", "published_at", "category", "original_filename",
      "preview_url", "download_url")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "title")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "author")

  /**
   * The boxed Integer and Boolean types let JSON null become a Kotlin null, while the primitive
   * intAdapter is paired with an explicit null check in fromJson.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "downloadsCount")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "isPublished")

  private val nullableCategoryAdapter: JsonAdapter<Category?> = moshi.adapter(Category::class.java,
      emptySet(), "category")

  /**
   * Holds the reflective defaults constructor after its first lookup. Threads that race here may
   * each look it up and store it, and any stored result serves all later calls.
   */
  @Volatile
  private var constructorRef: Constructor<Ebook>? = null

  /**
   * Capacity 27 is 21 characters for "GeneratedJsonAdapter(", 5 for "Ebook" and 1 for ')'.
   */
  public override fun toString(): String = buildString(27) {
      append("GeneratedJsonAdapter(").append("Ebook").append(')') }

  public override fun fromJson(reader: JsonReader): Ebook {
    var id: Int? = null
    var title: String? = null
    var slug: String? = null
    var author: String? = null
    var description: String? = null
    var coverPath: String? = null
    var coverUrl: String? = null
    var formattedFileSize: String? = null
    var mimeType: String? = null
    var downloadsCount: Int? = null
    var isPublished: Boolean? = null
    var publishedAt: String? = null
    var category: Category? = null
    var originalFilename: String? = null
    var previewUrl: String? = null
    var downloadUrl: String? = null
    // Starts with all 32 bits set. Reading optional key n clears bit n, and bits 0 to 2 stay set
    // because id, title and slug are required.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for a required key throws here, while an absent key throws only
        // when the Ebook is built. If a key appears twice, the later value wins.
        0 -> id = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("id", "id", reader)
        1 -> title = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("title", "title", reader)
        2 -> slug = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("slug", "slug", reader)
        3 -> {
            author = nullableStringAdapter.fromJson(reader)
            // An explicit JSON null still clears the bit, so the null is passed on instead of the
            // constructor's default.
            mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
            description = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
            coverPath = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
            coverUrl = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
            formattedFileSize = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 7).inv()
        }
        8 -> {
            mimeType = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 8).inv()
        }
        9 -> {
            downloadsCount = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 9).inv()
        }
        10 -> {
            isPublished = nullableBooleanAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 10).inv()
        }
        11 -> {
            publishedAt = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 11).inv()
        }
        12 -> {
            category = nullableCategoryAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 12).inv()
        }
        13 -> {
            originalFilename = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 13).inv()
        }
        14 -> {
            previewUrl = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 14).inv()
        }
        15 -> {
            downloadUrl = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 15).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and its whole value, nested objects included, lets unexpected
          // keys from the server pass without failing the parse.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With all 13 optional keys present, bits 3 to 15 are cleared, which leaves 0x0007 below and
    // 0xffff above, so this value means nothing needs a default.
    if (mask0 == 0xffff0007.toInt()) {
      return Ebook(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        title = title ?: throw Util.missingProperty("title", "title", reader),
        slug = slug ?: throw Util.missingProperty("slug", "slug", reader),
        author = author,
        description = description,
        coverPath = coverPath,
        coverUrl = coverUrl,
        formattedFileSize = formattedFileSize,
        mimeType = mimeType,
        downloadsCount = downloadsCount,
        isPublished = isPublished,
        publishedAt = publishedAt,
        category = category,
        originalFilename = originalFilename,
        previewUrl = previewUrl,
        downloadUrl = downloadUrl
      )
    } else {
      // Kotlin's synthetic defaults constructor takes the normal parameters plus an Int bit mask
      // and a DefaultConstructorMarker. For example, JSON missing only "author" gives mask0
      // 0xffff000f, so this branch runs and author takes its declared default. The lookup happens
      // before the missing-property checks in the arguments below.
      val localConstructor: Constructor<Ebook> = this.constructorRef ?:
          Ebook::class.java.getDeclaredConstructor(Int::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaObjectType, Boolean::class.javaObjectType, String::class.java,
          Category::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      // The arguments must follow the parameter order given to getDeclaredConstructor. Each set
      // bit in mask0 makes the constructor ignore that argument and use the default, and the
      // marker is passed as null.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          title ?: throw Util.missingProperty("title", "title", reader),
          slug ?: throw Util.missingProperty("slug", "slug", reader),
          author,
          description,
          coverPath,
          coverUrl,
          formattedFileSize,
          mimeType,
          downloadsCount,
          isPublished,
          publishedAt,
          category,
          originalFilename,
          previewUrl,
          downloadUrl,
          mask0,
          null
      )
    }
  }

  /**
   * Writes every field in a fixed order. Whether a null optional field appears as null or is
   * dropped depends on the writer's serializeNulls setting.
   */
  public override fun toJson(writer: JsonWriter, value_: Ebook?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("title")
    stringAdapter.toJson(writer, value_.title)
    writer.name("slug")
    stringAdapter.toJson(writer, value_.slug)
    writer.name("author")
    nullableStringAdapter.toJson(writer, value_.author)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value_.description)
    writer.name("cover_path")
    nullableStringAdapter.toJson(writer, value_.coverPath)
    writer.name("cover_url")
    nullableStringAdapter.toJson(writer, value_.coverUrl)
    writer.name("formatted_file_size")
    nullableStringAdapter.toJson(writer, value_.formattedFileSize)
    writer.name("mime_type")
    nullableStringAdapter.toJson(writer, value_.mimeType)
    writer.name("downloads_count")
    nullableIntAdapter.toJson(writer, value_.downloadsCount)
    writer.name("is_published")
    nullableBooleanAdapter.toJson(writer, value_.isPublished)
    writer.name("published_at")
    nullableStringAdapter.toJson(writer, value_.publishedAt)
    writer.name("category")
    nullableCategoryAdapter.toJson(writer, value_.category)
    writer.name("original_filename")
    nullableStringAdapter.toJson(writer, value_.originalFilename)
    writer.name("preview_url")
    nullableStringAdapter.toJson(writer, value_.previewUrl)
    writer.name("download_url")
    nullableStringAdapter.toJson(writer, value_.downloadUrl)
    writer.endObject()
  }
}
