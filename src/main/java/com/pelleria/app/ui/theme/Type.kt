package com.pelleria.app.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.pelleria.app.R

/** Huruf teks aplikasi. Medium memakai Regular, SemiBold dan ExtraBold memakai Bold. */
val Jakarta = FontFamily(
    Font(R.font.jakarta_regular, FontWeight.Normal),
    Font(R.font.jakarta_bold, FontWeight.Bold),
)

/** Nama yang dipakai layar login; keluarga huruf yang sama dengan [Jakarta]. */
@get:JvmName("getJakartaLogin")
val jakarta: FontFamily get() = Jakarta

/** Huruf angka (nominal, nomor invoice, barcode). */
val Mono = FontFamily(
    Font(R.font.mono_regular, FontWeight.Normal),
    Font(R.font.mono_bold, FontWeight.Bold),
)
