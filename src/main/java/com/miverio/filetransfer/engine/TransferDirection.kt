package com.miverio.filetransfer.engine

enum class TransferDirection { Send, Receive }
