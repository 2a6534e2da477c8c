package prefs

/** A stored preference's key; keys with the same name are the same key. */
data class PreferenceKey<T>(val name: String)
