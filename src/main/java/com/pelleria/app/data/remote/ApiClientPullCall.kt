/*
 * Sends a prepared OkHttp pull request and maps the reply to an ApiResult carrying CatalogData
 * plus the envelope's serverTime. The body is read once as a string and decoded as an Envelope.
 * Only on success is its data decoded into CatalogData.
 */
package com.pelleria.app.data.remote

import java.io.IOException
import okhttp3.Request
import kotlinx.serialization.json.JsonObject

/** Menjalankan request pull lalu membaca envelope respons menjadi CatalogData. */
internal suspend fun ApiClient.pullCall(builder: Request.Builder, auth: Boolean): ApiResult<CatalogData> {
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
            if (env.success && resp.isSuccessful) {
                try {
                    // Decoding runs in its own try, so data that CatalogData cannot read becomes
                    // parse_error instead of escaping. The exception text is cut to 120
                    // characters.
                    val data = Jsons.json.decodeFromJsonElement(
                        CatalogData.serializer(),
                        env.data ?: JsonObject(emptyMap()),
                    )
                    // serverTime comes from the envelope, not from the data, and travels with the
                    // Ok result.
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
