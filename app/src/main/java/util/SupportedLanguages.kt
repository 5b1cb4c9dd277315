package util

/**
 * Every source language tag the app can recognise.
 */
object SupportedLanguages {
    /**
     * Always includes sourceAlt regardless of RenderConfig; order is source tags first, then
     * sourceAlt.
     */
    val list = LanguageConfig.source + LanguageConfig.sourceAlt
}
