package com.pelleria.app.ui

import com.pelleria.app.domain.RefTotal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Peta refUuid -> RefTotal untuk setiap daftar yang dipancarkan.
fun Flow<List<RefTotal>>.refTotalsByUuid(): Flow<Map<String, RefTotal>> =
    map { rows -> rows.byRefUuid() }
