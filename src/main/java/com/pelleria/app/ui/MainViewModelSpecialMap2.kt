package com.pelleria.app.ui

import com.pelleria.app.domain.CartLine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Daftar baris keranjang dari state UI.
fun Flow<UiState>.cartLines(): Flow<List<CartLine>> =
    map { state -> state.cart }
