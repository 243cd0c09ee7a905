/*
 * Sends a prepared OkHttp ping request and reduces the reply to an ApiResult with the envelope's
 * data as a JsonObject. A success needs both the HTTP status and the envelope's success flag to
 * agree.
 */
package com.pelleria.app.data.remote

import java.io.IOException
import okhttp3.Request
import kotlinx.serialization.json.JsonObject

/** Menjalankan request ping lalu membaca envelope respons menjadi JsonObject. */
internal suspend fun ApiClient.pingCall(builder: Request.Builder, auth: Boolean): ApiResult<JsonObject> {
    builder.header("Accept", "application/json")
    if (auth) {
        val t = tokens.token() ?: return ApiResult.Fail(401, "unauthorized", "Belum login")
        builder.header("Authorization", "Bearer $t")
        builder.header("X-KK-Token", t)
    }
    return try {
        http.newCall(builder.build()).execute().use { resp ->
            val raw = resp.body?.string()
            val env = try {
                Jsons.json.decodeFromString<Envelope>(raw ?: "")
            } catch (e: Exception) {
                return ApiResult.Fail(resp.code, "bad_response", "Respons server tidak valid (HTTP ${resp.code})")
            }
            // An HTTP 200 with success false, or an error status with success true, both fall to
            // the Fail branch.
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
                // The server's own code is passed through. A blank message is replaced, so HTTP
                // 503 gives "Permintaan ditolak (HTTP 503)".
                ApiResult.Fail(resp.code, env.code, env.message.ifBlank { "Permintaan ditolak (HTTP ${resp.code})" })
            }
        }
    } catch (e: IOException) {
        // Only IOException is caught here. It becomes Network, with default text when the
        // exception has no message.
        ApiResult.Network(e.message ?: "Tidak dapat terhubung ke server")
    }
}
