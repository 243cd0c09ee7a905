/*
 * Adds a dot before each group of three characters, counted from the right end of the raw text,
 * and builds offset tables in both directions so that each cursor query is an array lookup.
 */
package com.pelleria.app.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// Menampilkan angka dengan titik pemisah ribuan; posisi kursor dipetakan dua arah.
object MoneyTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val src = text.text
        val raw = StringBuilder()
        val o2t = IntArray(src.length + 1)
        for (i in src.indices) {
            // For "12345", the check fires only at i=2, which gives "12.345" and o2t
            // [0,1,3,4,5,6].
            if (i > 0 && (src.length - i) % 3 == 0) raw.append('.')
            o2t[i] = raw.length
            raw.append(src[i])
        }
        o2t[src.length] = raw.length
        val t2o = IntArray(raw.length + 1)
        var o = 0
        for (t in 0..raw.length) {
            // Each transformed offset maps to the first original character at or after it, so the
            // dot at transformed 2 maps back to original 2.
            while (o < src.length && o2t[o] < t) o++
            t2o[t] = o
        }
        return TransformedText(AnnotatedString(raw.toString()), object : OffsetMapping {
            override fun originalToTransformed(offset: Int) = o2t[offset.coerceIn(0, src.length)]
            override fun transformedToOriginal(offset: Int) = t2o[offset.coerceIn(0, raw.length)]
        })
    }
}
