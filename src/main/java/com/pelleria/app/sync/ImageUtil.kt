package com.pelleria.app.sync

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Foto bukti (transfer, pengambilan PO, pesanan online): dikecilkan dan dikompres JPEG sebelum
 * disimpan, lalu dibaca sebagai base64 saat diunggah bersama antrean sync.
 */
object ImageUtil {
    /** Sisi terpanjang foto bukti setelah dikecilkan (px). */
    private const val MAX_SIDE = 1280

    /** Kualitas JPEG hasil kompresi. */
    private const val JPEG_QUALITY = 80

    /**
     * Kecilkan [tmp] hingga sisi terpanjangnya paling besar [MAX_SIDE] lalu simpan sebagai JPEG
     * baru di [dir]. [tmp] tidak dihapus. Melempar [IOException] bila gambar tak bisa dibaca.
     */
    fun compressProof(tmp: File, dir: File): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(tmp.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Foto tidak bisa dibaca")
        // Decode at the largest power-of-two reduction that still keeps the longest side at or
        // above MAX_SIDE, then scale the rest of the way exactly.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = BitmapFactory.decodeFile(tmp.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("Foto tidak bisa dibaca")
        val longest = maxOf(decoded.width, decoded.height)
        val bmp = if (longest > MAX_SIDE) {
            val scale = MAX_SIDE.toFloat() / longest
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else decoded
        try {
            if (!dir.exists() && !dir.mkdirs()) throw IOException("Folder bukti tidak bisa dibuat")
            val out = File(dir, "proof_${UUID.randomUUID()}.jpg")
            out.outputStream().use { os ->
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os)) {
                    throw IOException("Foto gagal dikompres")
                }
            }
            return out
        } finally {
            if (bmp !== decoded) bmp.recycle()
            decoded.recycle()
        }
    }

    /** Isi berkas bukti di [path] sebagai base64, atau null bila berkasnya sudah tidak ada. */
    fun readProofBlock(path: String): String? {
        val f = File(path)
        if (!f.isFile) return null
        return try {
            Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
        } catch (_: IOException) {
            null
        }
    }
}
