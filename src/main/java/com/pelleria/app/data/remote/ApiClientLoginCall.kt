/*
 * Sends a prepared OkHttp request and maps the reply to an ApiResult carrying LoginData. The body
 * is decoded twice: first as an Envelope, then its data field as LoginData. Each point of failure
 * (no token, network, bad envelope, rejection, bad data) produces its own result.
 */
package com.pelleria.app.data.remote

import java.io.IOException
import okhttp3.Request
import kotlinx.serialization.json.JsonObject

/** Menjalankan request login lalu membaca envelope respons menjadi LoginData. */
internal suspend fun ApiClient.loginCall(builder: Request.Builder, auth: Boolean): ApiResult<LoginData> {
    builder.header("Accept", "application/json")
    if (auth) {
        // If auth is requested and no token is stored, the call fails with 401 and never touches
        // the network.
        val t = tokens.token() ?: return ApiResult.Fail(401, "unauthorized", "Belum login")
        builder.header("Authorization", "Bearer $t")
        builder.header("X-KK-Token", t)
    }
    return try {
        http.newCall(builder.build()).execute().use { resp ->
            val raw = resp.body?.string()
            val env = try {
                // A null body becomes an empty string, which cannot decode and so ends as
                // bad_response.
                Jsons.json.decodeFromString<Envelope>(raw ?: "")
            } catch (e: Exception) {
                return ApiResult.Fail(resp.code, "bad_response", "Respons server tidak valid (HTTP ${resp.code})")
            }
            if (env.success && resp.isSuccessful) {
                try {
                    val data = Jsons.json.decodeFromJsonElement(
                        LoginData.serializer(),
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
