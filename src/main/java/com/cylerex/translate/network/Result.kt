package com.cylerex.translate.network

import androidx.annotation.Keep

/**
 * Keep retains the field names, which the serialized form relies on.
 */
@Keep
data class Result(
    var texts: List<String>? = null,
)
