package com.oplus.filemanager.dfm

/** Why the DFM device's files went away. */
enum class DFMFileDisconnectReason {
    NONE,
    NOT_SUPPORT_D2D,
    PAD_NOT_SUPPORT_D2D,
    PHONE_NOT_SUPPORT_D2D,
    FILE_DISCONNECT_OTHER_REASON
}
