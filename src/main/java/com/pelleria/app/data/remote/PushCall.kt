/*
 * Sends one request through the shared ApiClient and reports the outcome as ApiResult<PushData>.
 * The Envelope is decoded first and the PushData payload second. The builder it receives is
 * mutated with Accept and, when auth is set, with token headers.
 */
package com.pelleria.app.data.remote

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

/**
 * Sama seperti [PullOoCall]; HANYA target data-nya `PushData`.
 */
internal class PushCall(
    private val builder: Request.Builder,
    private val auth: Boolean,
    private val client: ApiClient,
) {
    suspend operator fun invoke(): ApiResult<PushData> {
        builder.header("Accept", "application/json")
        if (auth) {
            val tok = client.tokens.token()
                ?: return ApiResult.Fail(401, "unauthorized", "Belum login")
            // The same token goes in two headers: as a Bearer Authorization value and as
            // X-KK-Token.
            builder.header("Authorization", "Bearer $tok").header("X-KK-Token", tok)
        }
        return try {
            client.http.newCall(builder.build()).execute().use { resp ->
                val body = resp.body?.string()
                val env = try {
                    Jsons.json.decodeFromString(Envelope.serializer(), body.orEmpty())
                } catch (e: Exception) {
                    return ApiResult.Fail(resp.code, "bad_response", "Respons server tidak valid (HTTP ${resp.code})")
                }
                if (env.success && resp.isSuccessful) {
                    try {
                        // A null data element is replaced by an empty JSON object, so decoding
                        // ends in parse_error only when PushData requires a field.
                        val data = Jsons.json.decodeFromJsonElement(
                            PushData.serializer(),
                            env.data ?: JsonObject(emptyMap()),
                        )
                        ApiResult.Ok(data, env.serverTime)
                    } catch (e: Exception) {
                        ApiResult.Fail(resp.code, "parse_error", "Data dari server tidak bisa dibaca: ${e.message?.take(120)}")
                    }
                } else {
                    // A blank message falls back to a fixed text, e.g. HTTP 403 yields Permintaan
                    // ditolak (HTTP 403).
                    ApiResult.Fail(
                        resp.code, env.code,
                        env.message.ifBlank { "Permintaan ditolak (HTTP ${resp.code})" },
                    )
                }
            }
        } catch (e: IOException) {
            // A null exception message falls back to the fixed connection text.
            ApiResult.Network(e.message ?: "Tidak dapat terhubung ke server")
        }
    }
}
