/*
 * Runs a caller-built PO push request and turns the reply into an ApiResult of PoPushData. The
 * envelope is checked before the data, so a non-JSON body is reported as bad_response rather than
 * parse_error.
 */
package com.pelleria.app.data.remote

import java.io.IOException
import okhttp3.Request
import kotlinx.serialization.json.JsonObject

internal suspend fun pushPoCall(
    builder: Request.Builder,
    auth: Boolean,
    client: ApiClient
): ApiResult<PoPushData> {
    builder.header("Accept", "application/json")
    if (auth) {
        val token = client.tokens.token()
            ?: return ApiResult.Fail(401, "unauthorized", "Belum login")
        builder.header("Authorization", "Bearer $token")
        builder.header("X-KK-Token", token)
    }
    return try {
        client.http.newCall(builder.build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // Any decoding exception, including one from an empty body, yields bad_response with
            // the HTTP code; for example, an HTML 502 page gives Fail(502, "bad_response", ...).
            val env = try {
                Jsons.json.decodeFromString(Envelope.serializer(), body)
            } catch (e: Exception) {
                return ApiResult.Fail(resp.code, "bad_response", "Respons server tidak valid (HTTP ${resp.code})")
            }
            if (env.success && resp.isSuccessful) {
                try {
                    val data = (env.data ?: JsonObject(emptyMap()))
                    ApiResult.Ok(Jsons.json.decodeFromJsonElement(PoPushData.serializer(), data), env.serverTime)
                } catch (e: Exception) {
                    ApiResult.Fail(resp.code, "parse_error", "Data dari server tidak bisa dibaca: ${e.message?.take(120)}")
                }
            } else {
                // A blank server message falls back to the HTTP text, for example Permintaan
                // ditolak (HTTP 403).
                ApiResult.Fail(resp.code, env.code, env.message.ifBlank { "Permintaan ditolak (HTTP ${resp.code})" })
            }
        }
    } catch (e: IOException) {
        ApiResult.Network(e.message ?: "Tidak dapat terhubung ke server")
    }
}
