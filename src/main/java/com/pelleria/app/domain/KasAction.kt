package com.pelleria.app.domain

/**
 * Keputusan tabrakan satu-kas-per-toko antara state kas lokal & server.
 *
 *  - [CloseFromServer] : penutupan diminta. Sesi lokal ditandai closed. Bila
 *    [thenAdopt], server punya sesi lain yang terbuka → sekalian diadopsi.
 *  - [MergeIntoServer] : server punya kas buka lain → gabungkan aktivitas ke kas server.
 *  - [Adopt] : lokal kosong tapi server punya kas buka → cerminkan ke lokal.
 *  - [Nothing] : selaras, tak ada yang perlu diubah.
 */
sealed interface KasAction {
    /**
     * thenAdopt is true only when the server's open uuid exists and differs from the local one.
     */
    data class CloseFromServer(val thenAdopt: Boolean) : KasAction
    data object MergeIntoServer : KasAction
    data object Adopt : KasAction
    /**
     * Inside KasAction this name shadows kotlin.Nothing.
     */
    data object Nothing : KasAction
}
