package com.pelleria.app.ui

import com.pelleria.app.data.local.KasSessionEntity

/** Sesi aktif beserta status muat; session null bila belum ada sesi. */
data class KasHolder(val loaded: Boolean, val session: KasSessionEntity?)
