/*
 * Lists three duplicate-handling options, whose declaration order gives ordinals 0, 1 and 2.
 */
package com.miverio.filetransfer.engine

enum class DuplicatePolicy { Rename, Skip, Overwrite }
