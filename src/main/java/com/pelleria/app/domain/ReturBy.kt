package com.pelleria.app.domain

/** Invoice, total, actor and time of a return. */
data class ReturBy(val invoiceNo: String, val total: Double, val by: String, val at: String)
