package com.cylerex.translate.network

import androidx.annotation.Keep

/**
 * Keep retains the field names; isSuccess defaults to true when absent.
 */
@Keep
data class TransResponse(
    var isSuccess: Boolean = true,
    var message: String? = null,
    var result: Result? = null,
)
