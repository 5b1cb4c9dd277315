package util

/**
 * Language tags offered on the wheels. sourceAlt joins the sources only while RenderConfig is enabled.
 */
object LanguageConfig {
    val source = listOf("en", "es", "fr", "de", "it", "pt")
    val sourceAlt = listOf("ja", "ko", "zh")
    /**
     * Every source and sourceAlt tag is also a target.
     */
    val target = listOf("en", "es", "fr", "de", "it", "pt", "ja", "ko", "zh")
}
