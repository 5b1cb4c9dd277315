/*
 * Parcelable holder for a list of texts, null when absent.
 */
package com.cylerex.translate.network

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class Result(
    var texts: List<String>? = null,
) : Parcelable
