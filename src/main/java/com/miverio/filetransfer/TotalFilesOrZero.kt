package com.miverio.filetransfer

import com.miverio.filetransfer.engine.TransferReport

/** Nombre de fichiers du rapport, jamais négatif. */
internal fun TotalFilesOrZero(report: TransferReport): Int = report.totalFiles.coerceAtLeast(0)
