package com.oplus.filemanager.interfaze.privacy

/** Records one piece of personal data the program collected, under its category. */
interface PrivacyCollector {
    fun record(category: String, content: String?)
}
