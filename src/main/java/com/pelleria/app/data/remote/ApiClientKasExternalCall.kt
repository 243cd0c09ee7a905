/*
 * Sends one request and returns an ApiResult holding KasExternalData, running the blocking call on
 * the IO dispatcher. The token check comes first, then the network call, then envelope decoding,
 * then payload decoding. Each failing stage maps to its own result: Fail 401, Network, Fail
 * "bad_response", Fail "parse_error", or a Fail carrying the server's own code. The payload
 * serializer is fixed, so no type argument is needed.
 */
package com.pelleria.app.data.remote

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

/**
 * Mengirim token, membuka envelope, dan mendekode payload kas_external secara
 * langsung dengan serializer [KasExternalData].
 */
internal suspend fun ApiClient.kasExternalCall(
    builder: Request.Builder,
    auth: Boolean,
): ApiResult<KasExternalData> = withContext(Dispatchers.IO) {
    builder.header("Accept", "application/json")
    if (auth) {
        // Without a stored token the call stops here with 401 and no network traffic.
        val token = tokens.token() ?: return@withContext ApiResult.Fail(401, "unauthorized", "Belum login")
        builder.header("Authorization", "Bearer $token")
        builder.header("X-KK-Token", token)
    }

    val response = try {
        http.newCall(builder.build()).execute()
    } catch (e: IOException) {
        return@withContext ApiResult.Network(e.message ?: "Tidak dapat terhubung ke server")
    }

    try {
        // use closes the response even when return@use leaves the block early.
        response.use { resp ->
            val raw = resp.body?.string().orEmpty()
            val envelope = try {
                Jsons.json.decodeFromString(Envelope.serializer(), raw)
            } catch (e: Exception) {
                return@use ApiResult.Fail(resp.code, "bad_response",
                    "Respons server tidak valid (HTTP ${resp.code})")
            }

            // A 2xx status alone is not enough; the envelope's success flag must also be true.
            if (envelope.success && resp.isSuccessful) {
                try {
                    val parsed = Jsons.json.decodeFromJsonElement(
                        KasExternalData.serializer(),
                        envelope.data ?: JsonObject(emptyMap()),
                    )
                    ApiResult.Ok(parsed, envelope.serverTime)
                } catch (e: Exception) {
                    // The exception text is cut to 120 characters to keep the message displayable.
                    ApiResult.Fail(resp.code, "parse_error",
                        "Data dari server tidak bisa dibaca: ${e.message?.take(120)}")
                }
            } else {
                ApiResult.Fail(resp.code, envelope.code,
                    envelope.message.ifBlank { "Permintaan ditolak (HTTP ${resp.code})" })
            }
        }
    } catch (e: IOException) {
        ApiResult.Network(e.message ?: "Tidak dapat terhubung ke server")
    }
}
