package ocr.translate

/**
 * Global switch, on by default.
 */
object RenderConfig {
    /**
     * A mutable global, so a change is seen by every reader in the process.
     */
    var enabled: Boolean = true
}
