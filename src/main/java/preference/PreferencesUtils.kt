package preference

/** The same store as PreferenceManager2, under the name some callers use. */
typealias PreferencesUtils = PreferenceManager2
