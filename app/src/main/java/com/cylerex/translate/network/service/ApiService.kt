/*
 * Declares a Retrofit endpoint that posts a TransRequest body to v2/translate and suspends until
 * the TransResponse arrives.
 */
package com.cylerex.translate.network.service

import androidx.annotation.Keep
import com.cylerex.translate.network.TransRequest
import com.cylerex.translate.network.TransResponse
import retrofit2.http.Body
import retrofit2.http.POST

@Keep
interface ApiService {

    @POST("v2/translate")
    suspend fun translate(@Body request: TransRequest): TransResponse
}
