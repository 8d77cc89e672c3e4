package com.vellenix.plus

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Xtream panels send the same field as a string, a number, a boolean or null. These adapters read
 * any of them; a value that does not convert leaves null instead of failing the whole payload.
 */
private fun JsonReader.lenientText(): String? = when (peek()) {
    JsonToken.NULL -> { nextNull(); null }
    JsonToken.BOOLEAN -> nextBoolean().toString()
    JsonToken.STRING, JsonToken.NUMBER -> nextString()
    else -> { skipValue(); null }
}

class LenientStringTypeAdapter : TypeAdapter<String?>() {
    override fun write(out: JsonWriter, value: String?) { out.value(value) }
    override fun read(reader: JsonReader): String? = reader.lenientText()
}

class LenientIntTypeAdapter : TypeAdapter<Int?>() {
    override fun write(out: JsonWriter, value: Int?) { out.value(value) }
    override fun read(reader: JsonReader): Int? = reader.lenientText()?.trim()?.toDoubleOrNull()?.toInt()
}

class LenientLongTypeAdapter : TypeAdapter<Long?>() {
    override fun write(out: JsonWriter, value: Long?) { out.value(value) }
    override fun read(reader: JsonReader): Long? = reader.lenientText()?.trim()?.toDoubleOrNull()?.toLong()
}
