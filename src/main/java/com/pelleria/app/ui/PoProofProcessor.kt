package com.pelleria.app.ui

import java.io.File

/** Foto bukti PO: kompres ke folder bukti, lalu buang file mentah dari kamera. */
internal object PoProofProcessor {
    /** File hasil di [dir], atau null bila foto tidak bisa diproses. */
    fun processTo(tmp: File, dir: File): File? = runCatching { compressProofImage(tmp, dir) }.getOrNull()

    fun discardRaw(tmp: File): Boolean = deleteTempFile(tmp)
}
