package prefs

/** The stored preferences, by key. */
class PreferenceValues(val map: Map<PreferenceKey<*>, Any>)
