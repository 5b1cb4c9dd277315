/*
 * Parcelable response holder that defaults to success with no message and no Result until its
 * fields are set.
 */
package com.cylerex.translate.network

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class TransResponse(
    var isSuccess: Boolean = true,
    var message: String? = null,
    var result: Result? = null,
) : Parcelable
