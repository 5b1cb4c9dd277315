package util

/**
 * A language on the picker wheels: its tag and the name the wheel shows.
 */
data class LanguageItem(val languageTag: String, val name: String)
