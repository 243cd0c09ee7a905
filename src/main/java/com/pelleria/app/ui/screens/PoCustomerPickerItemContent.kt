/*
 * Draws one customer row in a lazy list. The customer is looked up by index and shown with its
 * name and an optional phone. A click hands the name and phone to onPick through
 * PoCustomerPickerPick, and a divider follows the row.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelleria.app.data.local.CustomerEntity
import com.pelleria.app.ui.HLine
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.theme.KC

class PoCustomerPickerItemContent(
    private val items: List<CustomerEntity>,
    private val onPick: (String, String) -> Unit,
) {

    /** One clickable customer row followed by a divider. */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, because an out-of-range index throws.
        val customer = items[index]
        // The handler is remembered per onPick and customer, so it is rebuilt only when one of
        // them changes.
        val onClick = remember(onPick, customer) { PoCustomerPickerPick(onPick, customer) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 4.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                val name = customer.name
                // A blank name, such as one made only of spaces, shows the placeholder text
                // instead.
                KText(
                    if (name.isBlank()) "(tanpa nama)" else name,
                    size = 14,
                    weight = FontWeight.Bold,
                    maxLines = 1,
                )
                // When the phone is blank, the second line is left out and the row shows the name
                // alone.
                if (!customer.phone.isBlank()) {
                    KText(customer.phone, size = 12, color = KC.text2, mono = true)
                }
            }
        }
        HLine()
    }
}
