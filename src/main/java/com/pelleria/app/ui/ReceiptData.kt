/*
 * Pairs one outbox transaction record with its list of item rows, for a receipt.
 */
package com.pelleria.app.ui

import com.pelleria.app.data.local.OutboxEntity
import com.pelleria.app.data.local.OutboxItemEntity

data class ReceiptData(val trx: OutboxEntity, val items: List<OutboxItemEntity>)
