package com.pelleria.app.ui

import com.pelleria.app.domain.CartLine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Daftar baris keranjang dari state UI.
fun Flow<UiState>.cartLines(): Flow<List<CartLine>> =
    flow { this@cartLines.collect(CartLinesFlowCollector(this)) }
