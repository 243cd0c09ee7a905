package com.pelleria.app.ui.screens

/**
 * Not a data class, so two instances are equal only by identity.
 */
internal class Count(val text: String, val expected: Int, val atMs: Long)
