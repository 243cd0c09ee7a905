/*
 * Turns one prepared request into a typed ApiResult in two decoding stages: the body is first read
 * as an Envelope, then its data element as OoPullData. The token store and HTTP client come from
 * the shared ApiClient, and invoke mutates the builder it was given.
 */
package com.pelleria.app.data.remote

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

/**
 * Menjalankan satu request lalu mengurai `Envelope` menjadi `ApiResult<OoPullData>`. Bila `auth`,
 * header token dipasang di sini; tanpa token → `ApiResult.Fail(401, "unauthorized", …)`. Body yang
 * bukan `Envelope` → `bad_response`; data yang tak bisa diurai → `parse_error`; putus jaringan →
 * `ApiResult.Network`.
 */
internal class PullOoCall(
    private val builder: Request.Builder,
    private val auth: Boolean,
    private val client: ApiClient,
) {
    suspend operator fun invoke(): ApiResult<OoPullData> {
        // header() replaces earlier values of the same name, so calling invoke again on this
        // builder does not stack duplicate headers.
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
                    Jsons.json.decodeFromString(Envelope.serializer(), body.orEmpty())
                } catch (e: Exception) {
                    return ApiResult.Fail(resp.code, "bad_response", "Respons server tidak valid (HTTP ${resp.code})")
                }
                // Both flags must hold, so HTTP 200 with success false, or HTTP 500 with success
                // true, falls to Fail carrying the envelope's own code.
                if (env.success && resp.isSuccessful) {
                    try {
                        // Absent data is decoded as an empty object, which works only if no
                        // OoPullData field is required.
                        val data = Jsons.json.decodeFromJsonElement(
                            OoPullData.serializer(),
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
            // This also catches read failures from body string(), since that call runs inside this
            // try.
            ApiResult.Network(e.message ?: "Tidak dapat terhubung ke server")
        }
    }
}
