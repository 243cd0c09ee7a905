package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

/** Response: { report, available }. `report` boleh null. */
@Serializable
data class KasLastReportData(
    val report: KasLastReport? = null,
    val available: Boolean = true,
)
