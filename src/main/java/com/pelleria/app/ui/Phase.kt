/*
 * Three constants, LOGIN, DOWNLOAD and KASIR, whose ordinals follow this declaration order.
 */
package com.pelleria.app.ui

enum class Phase { LOGIN, DOWNLOAD, KASIR }
