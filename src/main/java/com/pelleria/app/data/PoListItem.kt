package com.pelleria.app.data

import com.pelleria.app.data.local.PoEntity

/** A PO with its pending and review flags, as shown in a list row. */
data class PoListItem(val po: PoEntity, val pending: Boolean, val review: Boolean)
