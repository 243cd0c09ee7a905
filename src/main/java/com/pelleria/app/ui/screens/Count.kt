package com.pelleria.app.ui.screens

// One counted row plus the system qty snapshot at the moment it was entered.
/**
 * Not a data class, so two instances are equal only by identity.
 */
internal class Count(val text: String, val expected: Int, val atMs: Long)
