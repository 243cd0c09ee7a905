/*
 * Renders a stock-count notice followed by a responsibility statement whose switch flips a
 * caller-owned agreement flag. The notice says counts are stored on the device and sent when
 * online, and that the server adds sales and transfers made after the count time to the physical
 * stock. A pale yellow card then shows a bold heading, the statement and a switch row. Toggling
 * writes to the shared MutableState, so other readers of the flag recompose.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelleria.app.ui.HSpace
import com.pelleria.app.ui.KSwitch
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.KC

private class AgreementSection(
    private val userName: String?,
    private val agree: MutableState<Boolean>,
) {
    @Composable
    fun invoke(
        item: LazyItemScope,
    ) {
        VSpace(12)
        Hint(
            "Disimpan di perangkat dan dikirim saat online. Server menghitung stok akhir = stok fisik + penjualan/mutasi SESUDAH waktu hitung, sehingga penjualan setelah penghitungan tidak tertimpa.",
            KC.blueLt,
            KC.blueDk,
        )
        VSpace(10)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFFFFBEB))
                .padding(12.dp)
        ) {
            KText(
                "\u26a0\ufe0f Pernyataan Tanggung Jawab",
                size = 13,
                weight = FontWeight.Bold,
                color = KC.warnDk,
                maxLines = 1,
            )
            VSpace(6)
            // A non-null name is inserted after "Saya" with its own leading space. A null name
            // yields "Saya menyatakan…" with no doubled space.
            KText("Saya" + userName?.let { " $it" }.orEmpty() + " menyatakan bahwa data stok fisik yang diinput adalah benar dan saya bertanggung jawab atas setiap perbedaan stok yang tercatat.", size = 12, color = KC.warnDk)
            VSpace(10)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With no keys, remember keeps one lambda across recompositions. It reads
                // agree.value when clicked, so each tap negates the value current at that moment.
                val onToggle = remember {
                    { agree.value = !agree.value }
                }
                KSwitch(agree.value, onToggle)
                HSpace(10)
                KText(
                    "Saya bertanggung jawab terhadap stok ini",
                    Modifier.weight(1f),
                    13,
                    FontWeight.SemiBold,
                    KC.warnDk,
                )
            }
        }
    }
}
