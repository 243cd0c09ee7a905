/*
 * Gates selling: missing active kas is checked first, before a server status of "closed".
 */
package com.pelleria.app.domain

object KasGuard {
    enum class Verdict { ALLOWED, NO_KAS, CLOSED_ELSEWHERE }
    fun canSell(hasActiveKas: Boolean, serverStatus: String?): Verdict = when {
        !hasActiveKas -> Verdict.NO_KAS
        serverStatus == "closed" -> Verdict.CLOSED_ELSEWHERE
        else -> Verdict.ALLOWED
    }
}
