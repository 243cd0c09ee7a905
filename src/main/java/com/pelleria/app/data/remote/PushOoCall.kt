/*
 * Adds JSON and optional token headers to a caller-built OkHttp request for an OO push, then runs
 * it and maps every outcome to an ApiResult. It returns Ok only when the envelope reports success
 * on a 2xx status. Server, format or login problems become Fail, and I/O errors become Network.
 */
package com.pelleria.app.data.remote

import java.io.IOException
import okhttp3.Request
import kotlinx.serialization.json.JsonObject

/**
 * Kirim push OO ke server dan kembalikan hasil yang sudah terklasifikasi.
 */
internal suspend fun pushOoCall(
    builder: Request.Builder,
    auth: Boolean,
    client: ApiClient
): ApiResult<OoPushData> {
    builder.header("Accept", "application/json")
    if (auth) {
        // When auth is on but no token is stored, the request is never sent and a local 401 Fail
        // is returned.
        val token = client.tokens.token()
            ?: return ApiResult.Fail(401, "unauthorized", "Belum login")
        builder.header("Authorization", "Bearer $token")
        builder.header("X-KK-Token", token)
    }
    return try {
        client.http.newCall(builder.build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            val env = try {
                Jsons.json.decodeFromString(Envelope.serializer(), body)
            } catch (e: Exception) {
                return ApiResult.Fail(resp.code, "bad_response", "Respons server tidak valid (HTTP ${resp.code})")
            }
            // Both checks must pass: HTTP 200 with success false, or success true on HTTP 500,
            // both go to the Fail branch.
            if (env.success && resp.isSuccessful) {
                try {
                    val data = (env.data ?: JsonObject(emptyMap()))
                    ApiResult.Ok(Jsons.json.decodeFromJsonElement(OoPushData.serializer(), data), env.serverTime)
                } catch (e: Exception) {
                    ApiResult.Fail(resp.code, "parse_error", "Data dari server tidak bisa dibaca: ${e.message?.take(120)}")
                }
            } else {
                ApiResult.Fail(resp.code, env.code, env.message.ifBlank { "Permintaan ditolak (HTTP ${resp.code})" })
            }
        }
    } catch (e: IOException) {
        ApiResult.Network(e.message ?: "Tidak dapat terhubung ke server")
    }
}
