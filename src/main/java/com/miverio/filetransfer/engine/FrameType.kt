package com.miverio.filetransfer.engine

/**
 * Binary frame: [1B Type][4B BigEndian Length][Payload]
 */
enum class FrameType(val code: Byte) { ControlJson(1), FileChunk(2) }
