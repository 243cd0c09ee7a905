/*
 * Executes one request built elsewhere and maps it to ApiResult<KasPushData>. The body must parse
 * as an Envelope. The envelope's data is decoded as KasPushData only when the envelope's success
 * flag and a 2xx status agree.
 */
package com.pelleria.app.data.remote

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

/**
 * Sama seperti [PullOoCall]; HANYA target data-nya `KasPushData`.
 */
internal class PushKasCall(
    private val builder: Request.Builder,
    private val auth: Boolean,
    private val client: ApiClient,
) {
    suspend operator fun invoke(): ApiResult<KasPushData> {
        // Since header() overwrites, calling invoke again on this builder keeps one value per
        // header name.
        builder.header("Accept", "application/json")
        if (auth) {
            val tok = client.tokens.token()
                ?: return ApiResult.Fail(401, "unauthorized", "Belum login")
            builder.header("Authorization", "Bearer $tok").header("X-KK-Token", tok)
        }
        return try {
            client.http.newCall(builder.build()).execute().use { resp ->
                val body = resp.body?.string()
                val env = try {
                    // Any decode exception, not only serialization errors, maps to bad_response
                    // with the HTTP code, e.g. a 502 HTML page gives HTTP 502 in the message.
                    Jsons.json.decodeFromString(Envelope.serializer(), body.orEmpty())
                } catch (e: Exception) {
                    return ApiResult.Fail(resp.code, "bad_response", "Respons server tidak valid (HTTP ${resp.code})")
                }
                // An HTTP 500 whose envelope claims success still goes to Fail with env.code.
                if (env.success && resp.isSuccessful) {
                    try {
                        val data = Jsons.json.decodeFromJsonElement(
                            KasPushData.serializer(),
                            env.data ?: JsonObject(emptyMap()),
                        )
                        ApiResult.Ok(data, env.serverTime)
                    } catch (e: Exception) {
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
            // This catches IOException from connecting, executing or reading the body.
            ApiResult.Network(e.message ?: "Tidak dapat terhubung ke server")
        }
    }
}
