/*
 * Defers ImageUtil.compressProof on the stored temp file and directory, returning its resulting
 * file.
 */
package com.pelleria.app.ui

import com.pelleria.app.sync.ImageUtil
import java.io.File

internal class CompressProof(
    private val tmp: File,
    private val dir: File,
) {
    operator fun invoke(): File = ImageUtil.compressProof(tmp, dir)
}
