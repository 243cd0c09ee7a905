/*
 * Holds a message and an error flag that defaults to false.
 */
package com.pelleria.app.ui

data class Toast(val msg: String, val error: Boolean = false)
