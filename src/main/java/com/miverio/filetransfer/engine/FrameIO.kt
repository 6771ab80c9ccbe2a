/*
 * Reads and writes the length-prefixed binary frames that carry JSON control messages and raw file
 * chunks over a stream. Each frame is a 5-byte big-endian header (one type byte, then a four-byte
 * length) followed by the payload. readControl builds on readFrame and rejects chunk frames.
 */
package com.miverio.filetransfer.engine

import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.json.JSONArray
import org.json.JSONObject

object FrameIO {
    const val CHUNK_SIZE = 256 * 1024   // 256 KB
    /**
     * Upper bound that readFrame accepts for any frame, chunks included: 16,777,216 bytes, well
     * above one 256 KB chunk.
     */
    const val MAX_CONTROL_SIZE = 16 * 1024 * 1024

    fun writeControl(out: OutputStream, json: JSONObject) {
        val data = json.toString().toByteArray(Charsets.UTF_8)
        // Example: a 10-byte JSON body gives the header 01 00 00 00 0A.
        val header = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN)
        header.put(FrameType.ControlJson.code)
        header.putInt(data.size)
        out.write(header.array())
        out.write(data)
        out.flush()
    }

    /**
     * Because this writes without flushing, the caller must flush after the last chunk, or bytes
     * may stay buffered.
     */
    fun writeChunk(out: OutputStream, buffer: ByteArray, length: Int) {
        val header = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN)
        header.put(FrameType.FileChunk.code)
        header.putInt(length)
        out.write(header.array())
        out.write(buffer, 0, length)
        // Pas de flush explicite
    }

    fun readFrame(input: InputStream): Pair<FrameType, ByteArray>? {
        val stream = DataInputStream(input)
        // Only an EOF before the type byte counts as a clean end and returns null; an EOF inside
        // the length or the payload propagates as an EOFException.
        val type = try { stream.readByte() } catch (e: EOFException) { return null }
        val length = stream.readInt()
        if (length < 0 || length > MAX_CONTROL_SIZE) error("Taille de frame invalide: $length")
        val payload = ByteArray(length)
        if (length > 0) stream.readFully(payload)
        // Any type byte other than the control code, unknown values included, is reported as
        // FileChunk.
        return Pair(if (type == FrameType.ControlJson.code) FrameType.ControlJson else FrameType.FileChunk, payload)
    }

    /**
     * Returns null only when the stream ends before a frame; a chunk frame throws through error().
     */
    fun readControl(input: InputStream): JSONObject? {
        val frame = readFrame(input) ?: return null
        if (frame.first != FrameType.ControlJson) error("ControlJson attendu, reçu ${frame.first}")
        return JSONObject(frame.second.toString(Charsets.UTF_8))
    }

    // Helper: converts List<TransferFileItem> to JSONArray matching PC contract
    fun filesToJsonArray(files: List<TransferFileItem>): JSONArray {
        // Builds one object per item and keeps the list order.
        val arr = JSONArray()
        files.forEach {
            arr.put(JSONObject().apply {
                put("FileId",       it.fileId)
                put("RelativePath", it.relativePath)
                put("FileName",     it.fileName)
                put("SizeBytes",    it.sizeBytes)
                put("Sha256",       it.sha256)
            })
        }
        return arr
    }
}
