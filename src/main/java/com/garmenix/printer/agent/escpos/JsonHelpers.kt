package com.garmenix.printer.agent.escpos

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

// ── Value access helpers for template / receipt JSON (TemplateInterpreter, HtmlReceiptBuilder) ──

/** Primitive content, numbers included; missing, JSON null, object or array give null. */
fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** Raw content of a number or string, not validated (callers parse it). */
fun JsonObject.numberAsString(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString || it.booleanOrNull == null }?.contentOrNull

fun JsonObject.intOrNull(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
fun JsonObject.boolOrNull(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.boolOrFalse(key: String): Boolean = boolOrNull(key) ?: false

/** Int elements of an array, unclamped; not an array gives null. */
fun JsonObject.intArray(key: String): List<Int>? =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }
