package com.miverio.filetransfer.engine

/** Lifecycle states of a transfer. */
enum class TransferState {
    /**
     * Declaration order fixes ordinals, so reordering changes anything that compares or stores
     * them.
     */
    Pending,
    WaitingConfirmation,
    InProgress,
    Paused,
    Completed,
    Failed,
    Cancelled,
    Rejected
}
