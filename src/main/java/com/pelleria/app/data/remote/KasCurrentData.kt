package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** kas/current response: session, entries and requested state. */
@Serializable
data class KasCurrentData(
    val session: KasCurrentSession? = null,
    val entries: List<KasCurrentEntry> = emptyList(),
    val requested: KasRequested? = null,
    /** Count of other open sessions. 0 = none. */
    @SerialName("others_open") val othersOpen: Int = 0,
)
