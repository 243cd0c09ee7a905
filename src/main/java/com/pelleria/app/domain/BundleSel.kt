package com.pelleria.app.domain

import kotlinx.serialization.Serializable

/** Komponen bundle yang dipilih. */
@Serializable
data class BundleSel(val pid: Long, val vid: Long? = null, val qty: Int, val name: String = "")
