/*
 * Converts a progress percentage into a fraction, e.g. 45 becomes 0.45.
 */
package com.miverio.filetransfer

import com.miverio.filetransfer.engine.TransferProgressInfo

class ProgressFraction(private val p: TransferProgressInfo) : () -> Float {
    override fun invoke(): Float = (p.percentage / 100.0).toFloat()
}
