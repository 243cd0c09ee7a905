package com.pelleria.app.data.remote

import kotlinx.serialization.json.Json

/** Shared lenient JSON instance. */
object Jsons {
    // `encodeDefaults = true` keeps default-valued fields in the encoded output.
    val json: Json = Json {
        ignoreUnknownKeys = true
        // A null for a non-null field decodes as its default value.
        coerceInputValues = true
        encodeDefaults = true
        explicitNulls = false
        isLenient = true
    }
}
