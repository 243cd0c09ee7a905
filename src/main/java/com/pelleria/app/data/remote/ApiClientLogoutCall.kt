/*
 * Sends a prepared OkHttp logout request and maps the reply to an ApiResult whose payload is the
 * envelope's data as a raw JsonObject. Headers are set first, then the request runs inside use, so
 * the response is closed on every path.
 */
package com.pelleria.app.data.remote

import java.io.IOException
import okhttp3.Request
import kotlinx.serialization.json.JsonObject

/** Menjalankan request logout lalu membaca envelope respons menjadi JsonObject. */
internal suspend fun ApiClient.logoutCall(builder: Request.Builder, auth: Boolean): ApiResult<JsonObject> {
    builder.header("Accept", "application/json")
    if (auth) {
        val t = tokens.token() ?: return ApiResult.Fail(401, "unauthorized", "Belum login")
        builder.header("Authorization", "Bearer $t")
        // The same token is sent twice, once as a Bearer Authorization header and once as
        // X-KK-Token.
        builder.header("X-KK-Token", t)
    }
    return try {
        http.newCall(builder.build()).execute().use { resp ->
            val raw = resp.body?.string()
            val env = try {
                Jsons.json.decodeFromString<Envelope>(raw ?: "")
            } catch (e: Exception) {
                // This return leaves logoutCall itself from inside the inline use block, and the
                // result keeps the HTTP code.
                return ApiResult.Fail(resp.code, "bad_response", "Respons server tidak valid (HTTP ${resp.code})")
            }
            if (env.success && resp.isSuccessful) {
                try {
                    val data = Jsons.json.decodeFromJsonElement(
                        JsonObject.serializer(),
                        env.data ?: JsonObject(emptyMap()),
                    )
                    ApiResult.Ok(data, env.serverTime)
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
