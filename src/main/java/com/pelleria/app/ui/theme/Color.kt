package com.pelleria.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Warna aplikasi kasir. `Lt` = latar pudar, `Dk` = teks di atas latar pudar itu. */
object KC {
    // Hijau: warna utama (selesai, tersinkron, aktif).
    val primary = Color(0xFF059669)
    val primaryDk = Color(0xFF047857)
    val successLt = Color(0xFFD1FAE5)

    // Biru: aksi dan proses yang sedang berjalan.
    val blue = Color(0xFF2563EB)
    val blueDk = Color(0xFF1E40AF)
    val blueLt = Color(0xFFDBEAFE)

    // Oranye: nominal total dan tombol aksen.
    val accent = Color(0xFFEA580C)

    // Kuning: peringatan, offline, menunggu.
    val warn = Color(0xFFD97706)
    val warnDk = Color(0xFF92400E)
    val warnLt = Color(0xFFFEF3C7)
    val warnBorder = Color(0xFFFCD34D)

    // Merah: gagal, ditolak, hapus.
    val danger = Color(0xFFDC2626)
    val dangerLt = Color(0xFFFEE2E2)

    // Netral.
    val bg = Color(0xFFF4F5F8)
    val border = Color(0xFFE4E7EE)
    val text = Color(0xFF14142B)
    val text2 = Color(0xFF4B5063)
    val text3 = Color(0xFF8A8FA3)
    val gray = Color(0xFF6B7280)
}

/** Warna layar login. */
object LC {
    val primary = Color(0xFF14142B)
    val accent = Color(0xFFEA580C)
    val text2 = Color(0xFF4B5063)
    val text3 = Color(0xFF8A8FA3)
    val border = Color(0xFFE4E7EE)
    val fieldBg = Color(0xFFF7F8FA)

    // Kotak pesan galat.
    val errBg = Color(0xFFFEF2F2)
    val errBorder = Color(0xFFFECACA)
    val errText = Color(0xFFB91C1C)

    // Kotak info "Sesi Login Permanen".
    val permBg = Color(0xFFEFF6FF)
    val permBorder = Color(0xFFBFDBFE)
    val permTitle = Color(0xFF1E40AF)
    val permText = Color(0xFF1E3A8A)
}
