package com.pelleria.app.data

import com.pelleria.app.data.local.OoEntity

/** An [OoEntity] list row, plus its pending and review flags. */
data class OoListItem(val o: OoEntity, val pending: Boolean, val review: Boolean)
