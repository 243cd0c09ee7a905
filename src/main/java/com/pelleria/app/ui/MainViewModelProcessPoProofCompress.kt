/*
 * Hands compression of the tmp proof image into dir to ImageUtil.
 */
package com.pelleria.app.ui

import com.pelleria.app.sync.ImageUtil
import java.io.File

internal fun compressProofImage(tmp: File, dir: File): File = ImageUtil.compressProof(tmp, dir)
