/*
 * Wraps a nullable CompleteResult in a Binder so that a Bundle can carry it as a binder object.
 */
package com.cylerex.translate.ocr.result

import android.os.Binder

import androidx.annotation.Keep

import com.cylerex.translate.ocr.datasource.CompleteResult

@Keep
data class CompleteTransfer(var completeResult: CompleteResult?) : Binder()
