package com.pelleria.app.ui

import com.pelleria.app.domain.RefTotal

// Urutan baris dipertahankan; refUuid yang sama memakai baris terakhir.
internal fun List<RefTotal>.byRefUuid(): Map<String, RefTotal> =
    associateBy { it.refUuid }
