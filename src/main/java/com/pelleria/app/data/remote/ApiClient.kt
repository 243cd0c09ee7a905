/*
 * Wraps the server's HTTP API: each public suspend method builds an OkHttp request for one
 * endpoint under a base URL and hands it to the private call helper. The helper runs on the IO
 * dispatcher, adds auth headers from the TokenProvider when asked, and turns the server's JSON
 * envelope into an ApiResult. POST bodies are serialized with the shared Jsons.json instance, and
 * GET parameters go into the query string. Callers get Ok with the server time, Fail with HTTP and
 * server codes, or Network for I/O failures.
 */
package com.pelleria.app.data.remote

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(internal val tokens: TokenProvider) {

    /**
     * One client is shared by every request: 15 s to connect, 60 s to read or write.
     */
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        .writeTimeout(60L, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Read once when the object is built. Endpoint names are appended by plain concatenation, so
     * an override set through the system property must end with a slash.
     */
    private val base = System.getProperty("pelleria.api.base") ?: "https://api.offline-pos.example/api/offline/"

    /**
     * Sends no token, since none exists yet; storeId defaults to null.
     */
    suspend fun login(
        username: String,
        password: String,
        deviceId: String,
        deviceName: String,
        appVersion: String,
        storeId: Long? = null,
    ): ApiResult<LoginData> {
        val body = Jsons.json.encodeToString(
            LoginRequest(username, password, deviceId, deviceName, appVersion, storeId)
        )
        return call(
            Request.Builder().url(base + "login.php").post(body.toRequestBody(jsonType)),
            auth = false,
        )
    }

    suspend fun branding(): ApiResult<BrandingData> =
        call(Request.Builder().url(base + "branding.php").get(), auth = false)

    /**
     * The response data is decoded as a generic object and then dropped by mapUnit, keeping only
     * success and server time.
     */
    suspend fun logout(): ApiResult<Unit> =
        call<JsonObject>(
            Request.Builder().url(base + "logout.php").post("{}".toRequestBody(jsonType)),
            auth = true,
        ).mapUnit()

    suspend fun ping(): ApiResult<Unit> =
        call<JsonObject>(Request.Builder().url(base + "ping.php").get(), auth = true).mapUnit()

    suspend fun pull(hash: String?): ApiResult<CatalogData> {
        // The hash parameter is added only when it is non-null and non-empty; otherwise the bare
        // endpoint is requested.
        val url = base + "pull.php" + (if (!hash.isNullOrEmpty()) "?hash=$hash" else "")
        return call(Request.Builder().url(url).get(), auth = true)
    }

    suspend fun push(list: List<PushTrx>): ApiResult<PushData> {
        val body = Jsons.json.encodeToString(PushRequest(list))
        return call(
            Request.Builder().url(base + "push.php").post(body.toRequestBody(jsonType)),
            auth = true,
        )
    }

    suspend fun pushOpname(list: List<OpnamePush>): ApiResult<OpnamePushData> {
        val body = Jsons.json.encodeToString(OpnamePushRequest(list))
        return call(
            Request.Builder().url(base + "opname_push.php").post(body.toRequestBody(jsonType)),
            auth = true,
        )
    }

    suspend fun returStatus(invoices: List<String>): ApiResult<ReturStatusData> {
        // All invoices become one comma-joined parameter, encoded as a whole; for example,
        // ["A1","B2"] is sent as invoices=A1%2CB2. An empty list sends an empty value.
        val url = base + "retur_status.php?invoices=" +
            URLEncoder.encode(invoices.joinToString(","), "UTF-8")
        return call(Request.Builder().url(url).get(), auth = true)
    }

    suspend fun pushRetur(list: List<ReturPush>): ApiResult<PushData> {
        val body = Jsons.json.encodeToString(ReturPushRequest(list))
        return call(
            Request.Builder().url(base + "retur_push.php").post(body.toRequestBody(jsonType)),
            auth = true,
        )
    }

    suspend fun kasCurrent(localUuid: String?): ApiResult<KasCurrentData> {
        // The uuid parameter is omitted when it is null or empty.
        val query = if (!localUuid.isNullOrEmpty()) "?uuid=" + URLEncoder.encode(localUuid, "UTF-8") else ""
        return call(Request.Builder().url(base + "kas_current.php" + query).get(), auth = true)
    }

    suspend fun kasLastReport(): ApiResult<KasLastReportData> =
        call(Request.Builder().url(base + "kas_last_report.php").get(), auth = true)

    suspend fun kasExternal(from: String): ApiResult<KasExternalData> =
        call(
            Request.Builder().url(base + "kas_external.php?from=" + URLEncoder.encode(from, "UTF-8")).get(),
            auth = true,
        )

    suspend fun pushKas(list: List<KasSessionPush>): ApiResult<KasPushData> {
        val body = Jsons.json.encodeToString(KasPushRequest(list))
        return call(
            Request.Builder().url(base + "kas_push.php").post(body.toRequestBody(jsonType)),
            auth = true,
        )
    }

    suspend fun pushOo(list: List<OoOpPush>): ApiResult<OoPushData> {
        val body = Jsons.json.encodeToString(OoPushRequest(list))
        return call(
            Request.Builder().url(base + "oo_push.php").post(body.toRequestBody(jsonType)),
            auth = true,
        )
    }

    suspend fun pullOo(hash: String?): ApiResult<OoPullData> {
        // Same rule as pull, except the hash is URL-encoded here.
        val url = base + "oo_pull.php" +
            (if (!hash.isNullOrEmpty()) "?hash=" + URLEncoder.encode(hash, "UTF-8") else "")
        return call(Request.Builder().url(url).get(), auth = true)
    }

    suspend fun pushPo(list: List<PoOpPush>): ApiResult<PoPushData> {
        val body = Jsons.json.encodeToString(PoPushRequest(list))
        return call(
            Request.Builder().url(base + "po_push.php").post(body.toRequestBody(jsonType)),
            auth = true,
        )
    }

    suspend fun pullPo(hash: String?): ApiResult<PoPullData> {
        val url = base + "po_pull.php" +
            (if (!hash.isNullOrEmpty()) "?hash=" + URLEncoder.encode(hash, "UTF-8") else "")
        return call(Request.Builder().url(url).get(), auth = true)
    }

    /** Buang isi data, pertahankan server_time untuk hasil sukses. */
    private fun ApiResult<JsonObject>.mapUnit(): ApiResult<Unit> = when (this) {
        is ApiResult.Ok -> ApiResult.Ok(Unit, serverTime)
        is ApiResult.Fail -> this
        is ApiResult.Network -> this
    }

    /**
     * Jalankan request di IO, baca envelope server lalu ubah jadi ApiResult.
     * Kegagalan jaringan (IOException) menjadi ApiResult.Network.
     */
    private suspend inline fun <reified T> call(builder: Request.Builder, auth: Boolean): ApiResult<T> =
        withContext(Dispatchers.IO) {
            // Every request asks for JSON, whether or not it needs auth.
            builder.header("Accept", "application/json")
            if (auth) {
                // Without a token the call ends here with Fail 401, and no network request is
                // made.
                val token = tokens.token()
                    ?: return@withContext ApiResult.Fail(401, "unauthorized", "Belum login")
                builder.header("Authorization", "Bearer $token")
                // The same token goes in two headers, Bearer authorization and X-KK-Token.
                builder.header("X-KK-Token", token)
            }
            try {
                // execute() blocks, which is why the whole helper runs on Dispatchers.IO. use()
                // closes the response on every exit path, including the early returns below.
                http.newCall(builder.build()).execute().use { response ->
                    val raw = response.body?.string()
                    val envelope = try {
                        // A missing body is decoded as an empty string. That fails and yields
                        // bad_response carrying the HTTP status.
                        Jsons.json.decodeFromString(Envelope.serializer(), raw ?: "")
                    } catch (e: Exception) {
                        return@withContext ApiResult.Fail(
                            response.code,
                            "bad_response",
                            "Respons server tidak valid (HTTP ${response.code})",
                        )
                    }
                    // Both the envelope flag and a 2xx status are needed; a 200 with success=false
                    // still ends up as Fail.
                    if (envelope.success && response.isSuccessful) {
                        try {
                            // T is reified, so the inline call decodes into the caller's type.
                            // Null data is replaced by an empty object, so a type whose fields all
                            // have defaults still decodes.
                            val data = Jsons.json.decodeFromJsonElement<T>(envelope.data ?: JsonObject(emptyMap()))
                            ApiResult.Ok(data, envelope.serverTime)
                        } catch (e: Exception) {
                            ApiResult.Fail(
                                response.code,
                                "parse_error",
                                "Data dari server tidak bisa dibaca: ${e.message?.take(120)}",
                            )
                        }
                    } else {
                        // On rejection the server's own code and message are passed through. A
                        // blank message is replaced by a generic one that includes the HTTP
                        // status.
                        ApiResult.Fail(
                            response.code,
                            envelope.code,
                            envelope.message.ifBlank { "Permintaan ditolak (HTTP ${response.code})" },
                        )
                    }
                }
            } catch (e: IOException) {
                // Only IOException is mapped to Network. Other exceptions raised outside the two
                // decode blocks are not caught here.
                ApiResult.Network(e.message ?: "Tidak dapat terhubung ke server")
            }
        }
}
