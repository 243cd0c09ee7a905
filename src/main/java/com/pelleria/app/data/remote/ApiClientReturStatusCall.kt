/*
 * Sends a retur-status request through the shared HTTP client and decodes the JSON envelope. It
 * then maps the outcome to ApiResult: Ok on success, Fail on rejection or unreadable data, and
 * Network on I/O failure.
 */
package com.pelleria.app.data.remote

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

/** Kirim permintaan status retur lalu bungkus envelope respons menjadi ApiResult. */
suspend fun ApiClient.returStatusCall(builder: Request.Builder, auth: Boolean): ApiResult<ReturStatusData> {
    builder.header("Accept", "application/json")
    if (auth) {
        // When auth is requested but no token is stored, the request is never sent and a local 401
        // Fail is returned.
        val token = tokens.token()
            ?: return ApiResult.Fail(401, "unauthorized", "Belum login")
        builder.header("Authorization", "Bearer $token")
        builder.header("X-KK-Token", token)
    }
    return try {
        http.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val env =
                try {
                    Jsons.json.decodeFromString(Envelope.serializer(), text)
                } catch (e: Exception) {
                    return@use ApiResult.Fail(response.code, "bad_response", "Respons server tidak valid (HTTP ${response.code})")
                }
            // Both checks must pass: HTTP 200 with success false still yields Fail, carrying the
            // envelope's code and message.
            if (!env.success || !response.isSuccessful) {
                ApiResult.Fail(response.code, env.code, env.message.ifBlank { "Permintaan ditolak (HTTP ${response.code})" })
            } else {
                try {
                    // A missing data field is decoded as an empty object, so ReturStatusData must
                    // accept `{}`, or this becomes parse_error.
                    val data = Jsons.json.decodeFromJsonElement(ReturStatusData.serializer(), env.data ?: JsonObject(emptyMap()))
                    ApiResult.Ok(data, env.serverTime)
                } catch (e: Exception) {
                    ApiResult.Fail(response.code, "parse_error", "Data dari server tidak bisa dibaca: ${e.message?.take(120)}")
                }
            }
        }
    } catch (e: IOException) {
        ApiResult.Network(e.message ?: "Tidak dapat terhubung ke server")
    }
}
