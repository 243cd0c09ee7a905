/*
 * Sends a retur push on the caller's prepared request through client.http and reduces the reply to
 * one ApiResult of PushData. Headers are added first, then the call runs once, and the body is
 * decoded as an Envelope before its data field.
 */
package com.pelleria.app.data.remote

import java.io.IOException
import okhttp3.Request
import kotlinx.serialization.json.JsonObject

/** Kirim push retur ke server dan kembalikan hasil yang sudah terklasifikasi. */
internal suspend fun pushReturCall(
    builder: Request.Builder,
    auth: Boolean,
    client: ApiClient
): ApiResult<PushData> {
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
            val env = try {
                Jsons.json.decodeFromString(Envelope.serializer(), body)
            } catch (e: Exception) {
                return ApiResult.Fail(resp.code, "bad_response", "Respons server tidak valid (HTTP ${resp.code})")
            }
            if (env.success && resp.isSuccessful) {
                try {
                    val data = (env.data ?: JsonObject(emptyMap()))
                    ApiResult.Ok(Jsons.json.decodeFromJsonElement(PushData.serializer(), data), env.serverTime)
                } catch (e: Exception) {
                    // Only the first 120 characters of the decoder's message are kept, and a null
                    // message appears as the text null.
                    ApiResult.Fail(resp.code, "parse_error", "Data dari server tidak bisa dibaca: ${e.message?.take(120)}")
                }
            } else {
                ApiResult.Fail(resp.code, env.code, env.message.ifBlank { "Permintaan ditolak (HTTP ${resp.code})" })
            }
        }
    } catch (e: IOException) {
        // Only an IOException, such as a timeout or refused connection, becomes Network, with a
        // fixed text when the exception has no message.
        ApiResult.Network(e.message ?: "Tidak dapat terhubung ke server")
    }
}
