/*
 * Reads fields from kotlinx.serialization JSON objects without throwing, and builds JSON from
 * plain Kotlin values. A missing, null or wrong-typed field falls back to an empty string, a
 * default number or flag, null, an empty list or an empty object. The numeric readers also accept
 * decimals and truncate them. json converts values recursively, and jo and with build objects from
 * it.
 */
package ch.jalverix.companion

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

// Accesseurs tolérants
private fun JsonObject.prim(key: String): JsonPrimitive? =
    (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }

/**
 * Uses the primitive's content, so 3 gives "3" and true gives "true". JsonNull is itself a
 * JsonPrimitive, which is why prim filters it out; a null field therefore gives "" just like a
 * missing one.
 */
fun JsonObject.str(key: String): String = prim(key)?.content ?: ""
/**
 * Tries an integer first, then a double truncated toward zero: 2.9 gives 2 and -2.9 gives -2. A
 * value beyond Int range fails intOrNull and is clamped by toInt, so 3e9 gives Int.MAX_VALUE.
 */
fun JsonObject.int(key: String, default: Int = 0): Int =
    prim(key)?.intOrNull ?: prim(key)?.doubleOrNull?.toInt() ?: default
fun JsonObject.long(key: String, default: Long = 0): Long =
    prim(key)?.longOrNull ?: prim(key)?.doubleOrNull?.toLong() ?: default
/**
 * A number such as 1 is not read as a boolean and gives the default.
 */
fun JsonObject.bool(key: String, default: Boolean = false): Boolean =
    prim(key)?.booleanOrNull ?: default
/**
 * True for a missing key and for an explicit null. obj and arr also return null for a field of the
 * wrong type.
 */
fun JsonObject.isNull(key: String): Boolean =
    this[key] == null || this[key] is JsonNull
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray
/**
 * Array elements that are not objects are silently skipped.
 */
fun JsonObject.objects(key: String): List<JsonObject> =
    arr(key)?.objects() ?: emptyList()
fun JsonElement.objects(): List<JsonObject> =
    (this as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()
/**
 * Any non-object gives an empty object, so chained accessors fall back to their defaults.
 */
fun JsonElement.asObj(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())

// The same accessors as functions, for callers that pass the object first.
@JvmName("strOf") fun str(o: JsonObject, key: String): String = o.str(key)
/**
 * The JvmName annotations are needed because the extension versions compile to the same JVM
 * signature, for example str(JsonObject, String).
 */
@JvmName("intOf") fun int(o: JsonObject, key: String, default: Int = 0): Int = o.int(key, default)
@JvmName("boolOf") fun bool(o: JsonObject, key: String, default: Boolean = false): Boolean = o.bool(key, default)
@JvmName("objectsOf") fun objects(e: JsonElement): List<JsonObject> = e.objects()
@JvmName("asObjOf") fun asObj(e: JsonElement): JsonObject = e.asObj()

// Construction / copie JSON
fun json(v: Any?): JsonElement = when (v) {
    // Map keys go through toString, and nested maps, lists and arrays are converted recursively.
    // Any other type becomes a string of its toString form.
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(v.map { json(it) })
    is Array<*> -> JsonArray(v.map { json(it) })
    else -> JsonPrimitive(v.toString())
}
/**
 * If a key is repeated, the last pair wins.
 */
fun jo(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.associate { it.first to json(it.second) })
/**
 * Returns a new object; an existing key is replaced.
 */
fun JsonObject.with(key: String, value: Any?): JsonObject =
    JsonObject(this + (key to json(value)))
