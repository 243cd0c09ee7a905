/*
 * Performs the same two-stage decode as PullOoCall, ending in PoPullData. Headers are set on the
 * given builder and an Envelope is parsed from the body. Its data element is decoded only when
 * both the envelope and the HTTP status report success.
 */
package com.pelleria.app.data.remote

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

/**
 * Sama seperti [PullOoCall]; HANYA target data-nya `PoPullData`.
 */
internal class PullPoCall(
    private val builder: Request.Builder,
    private val auth: Boolean,
    private val client: ApiClient,
) {
    suspend operator fun invoke(): ApiResult<PoPullData> {
        builder.header("Accept", "application/json")
        if (auth) {
            // Without a token the method returns before any request is built or sent.
            val tok = client.tokens.token()
                ?: return ApiResult.Fail(401, "unauthorized", "Belum login")
            builder.header("Authorization", "Bearer $tok").header("X-KK-Token", tok)
        }
        return try {
            // execute() runs synchronously, and use closes the response on every exit, including
            // the non-local return in the catch below.
            client.http.newCall(builder.build()).execute().use { resp ->
                val body = resp.body?.string()
                val env = try {
                    // A null body becomes an empty string, which fails to decode and yields
                    // bad_response.
                    Jsons.json.decodeFromString(Envelope.serializer(), body.orEmpty())
                } catch (e: Exception) {
                    return ApiResult.Fail(resp.code, "bad_response", "Respons server tidak valid (HTTP ${resp.code})")
                }
                if (env.success && resp.isSuccessful) {
                    try {
                        val data = Jsons.json.decodeFromJsonElement(
                            PoPullData.serializer(),
                            env.data ?: JsonObject(emptyMap()),
                        )
                        ApiResult.Ok(data, env.serverTime)
                    } catch (e: Exception) {
                        // The message is cut to 120 characters, and a null message renders as the
                        // text null.
                        ApiResult.Fail(resp.code, "parse_error", "Data dari server tidak bisa dibaca: ${e.message?.take(120)}")
                    }
                } else {
                    ApiResult.Fail(
                        resp.code, env.code,
                        env.message.ifBlank { "Permintaan ditolak (HTTP ${resp.code})" },
                    )
                }
            }
        } catch (e: IOException) {
            ApiResult.Network(e.message ?: "Tidak dapat terhubung ke server")
        }
    }
}
