package com.pelleria.app.data.remote

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import okhttp3.Request

/**
 * Inti request: menambahkan header Accept dan token (Authorization / X-KK-Token),
 * mengeksekusi request, lalu membuka amplop envelope dan deserialisasi payload-nya ke [T].
 *
 * Kegagalan jaringan, body bukan-JSON, penolakan server, dan payload yang tak
 * terbaca dipetakan ke [ApiResult.Fail]/[ApiResult.Network] dengan pesan yang
 * bisa ditampilkan, bukan exception mentah.
 */
internal suspend inline fun <reified T> ApiClient.call(
    builder: Request.Builder,
    auth: Boolean,
): ApiResult<T> = withContext(Dispatchers.IO) {
    builder.header("Accept", "application/json")
    if (auth) {
        // Without a stored token, the request is never sent. The caller gets a 401 Fail instead.
        val token = tokens.token() ?: return@withContext ApiResult.Fail(401, "unauthorized", "Belum login")
        builder.header("Authorization", "Bearer $token")
        builder.header("X-KK-Token", token)
    }

    val response = try {
        http.newCall(builder.build()).execute()
    } catch (e: IOException) {
        // No route / refused / timeout / DNS failure all land here.
        return@withContext ApiResult.Network(e.message ?: "Tidak dapat terhubung ke server")
    }

    try {
        // use closes the response on every exit, including the early return@use below.
        response.use { resp ->
            val raw = resp.body?.string().orEmpty()
            val envelope = try {
                Jsons.json.decodeFromString(Envelope.serializer(), raw)
            } catch (e: Exception) {
                return@use ApiResult.Fail(resp.code, "bad_response",
                    "Respons server tidak valid (HTTP ${resp.code})")
            }

            // Both the envelope flag and a 2xx status are required. success=true on an HTTP error
            // status still yields Fail.
            if (envelope.success && resp.isSuccessful) {
                val data = envelope.data
                try {
                    // A null data field is decoded as an empty object, so a missing payload parses
                    // only if T accepts an empty object.
                    val parsed = Jsons.json.decodeFromJsonElement(
                        Jsons.json.serializersModule.serializer<T>(),
                        data ?: JsonObject(emptyMap()),
                    )
                    ApiResult.Ok(parsed, envelope.serverTime)
                } catch (e: Exception) {
                    // The exception text is cut to 120 characters so the message stays
                    // displayable.
                    ApiResult.Fail(resp.code, "parse_error",
                        "Data dari server tidak bisa dibaca: ${e.message?.take(120)}")
                }
            } else {
                ApiResult.Fail(
                    resp.code,
                    envelope.code,
                    envelope.message.ifBlank { "Permintaan ditolak (HTTP ${resp.code})" },
                )
            }
        }
    } catch (e: IOException) {
        // Putus saat membaca body juga dianggap kegagalan jaringan.
        ApiResult.Network(e.message ?: "Tidak dapat terhubung ke server")
    }
}
