/*
 * Pushes a stock opname by running the caller's prepared request once and classifying the reply as
 * an ApiResult of OpnamePushData, with the envelope's server time on success. The response is read
 * inside use, so it is closed on a normal return, on the early bad_response return, or on an
 * exception.
 */
package com.pelleria.app.data.remote

import java.io.IOException
import okhttp3.Request
import kotlinx.serialization.json.JsonObject

/**
 * Kirim push opname stok ke server dan kembalikan hasil yang sudah terklasifikasi.
 */
internal suspend fun pushOpnameCall(
    builder: Request.Builder,
    auth: Boolean,
    client: ApiClient
): ApiResult<OpnamePushData> {
    builder.header("Accept", "application/json")
    if (auth) {
        val token = client.tokens.token()
            ?: return ApiResult.Fail(401, "unauthorized", "Belum login")
        builder.header("Authorization", "Bearer $token")
        // The same token goes in both the Bearer Authorization header and X-KK-Token. header
        // replaces any earlier value with that name.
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
                    // A success envelope without data is decoded as an empty object. It becomes Ok
                    // only if OpnamePushData accepts missing fields; otherwise it ends as
                    // parse_error.
                    val data = (env.data ?: JsonObject(emptyMap()))
                    ApiResult.Ok(
                        Jsons.json.decodeFromJsonElement(OpnamePushData.serializer(), data),
                        env.serverTime
                    )
                } catch (e: Exception) {
                    ApiResult.Fail(
                        resp.code,
                        "parse_error",
                        "Data dari server tidak bisa dibaca: ${e.message?.take(120)}"
                    )
                }
            } else {
                ApiResult.Fail(
                    resp.code,
                    env.code,
                    env.message.ifBlank { "Permintaan ditolak (HTTP ${resp.code})" }
                )
            }
        }
    } catch (e: IOException) {
        ApiResult.Network(e.message ?: "Tidak dapat terhubung ke server")
    }
}
