package com.pelleria.app.data.remote

/** Hasil panggilan API. */
sealed class ApiResult<out T> {
    data class Ok<T>(val data: T, val serverTime: String) : ApiResult<T>()

    /** Ditolak server (non-sukses) atau gagal parse. */
    data class Fail(val http: Int, val code: String, val message: String) : ApiResult<Nothing>() {
        /**
         * Also true for the local no-token failure, not only for server 401s.
         */
        val isUnauthorized: Boolean get() = http == 401
    }

    /** Tidak bisa terhubung ke server. */
    data class Network(val message: String) : ApiResult<Nothing>()
}
