/*
 * Android's ordinal is 1, matching the Platform value sent in pairing requests.
 */
package com.miverio.filetransfer.engine

enum class DevicePlatform { Windows, Android }
