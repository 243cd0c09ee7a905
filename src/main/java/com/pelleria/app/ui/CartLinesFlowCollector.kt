/*
 * Adapts a cart-line collector to accept UI states, forwarding just each state's cart.
 */
package com.pelleria.app.ui

import com.pelleria.app.domain.CartLine

import kotlinx.coroutines.flow.FlowCollector

class CartLinesFlowCollector(private val collector: FlowCollector<List<CartLine>>) : FlowCollector<UiState> {
  override suspend fun emit(value: UiState) {
    collector.emit(value.cart)
  }
}
