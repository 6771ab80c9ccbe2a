/*
 * Holds the message type strings for pairing, transfer offers and replies, per-file headers and
 * acknowledgements, resume information, cancellation and errors.
 */
package com.miverio.filetransfer.engine

object MessageTypes {
    const val PAIR_REQUEST     = "PAIR_REQUEST"
    const val PAIR_RESPONSE    = "PAIR_RESPONSE"
    const val TRANSFER_OFFER   = "TRANSFER_OFFER"
    const val TRANSFER_ACCEPT  = "TRANSFER_ACCEPT"
    const val TRANSFER_REJECT  = "TRANSFER_REJECT"
    const val FILE_HEADER      = "FILE_HEADER"
    const val FILE_ACK         = "FILE_ACK"
    const val RESUME_INFO      = "RESUME_INFO"
    const val CANCEL           = "CANCEL"
    const val ERROR            = "ERROR"
}
