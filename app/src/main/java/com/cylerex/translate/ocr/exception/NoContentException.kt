/*
 * Exception with an optional message, which defaults to null.
 */
package com.cylerex.translate.ocr.exception

import androidx.annotation.Keep

@Keep
class NoContentException(message: String? = null) : Exception(message)
