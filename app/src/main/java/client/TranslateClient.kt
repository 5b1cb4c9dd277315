package client

import android.content.Context
import com.cylerex.translate.network.TransRequest
import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.network.service.ApiService
import com.photo.translation.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.UUID

/**
 * The translation server's client; the server's address and the app key are settings in the resources.
 */
class TranslateClient private constructor(context: Context) {
    private val appKey = context.getString(R.string.translate_app_key)
    private val api = Retrofit.Builder()
        .baseUrl(context.getString(R.string.translate_base_url))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    /**
     * sig stays null: there is no secret to sign with.
     */
    suspend fun translate(from: String, to: String, texts: List<String>): TransResponse =
        api.translate(TransRequest(appKey, to, texts, from, System.currentTimeMillis(), UUID.randomUUID().toString(), null))

    companion object {
        @Volatile
        private var instance: TranslateClient? = null

        // Double-checked locking. The @Volatile field lets the unlocked first read see a finished
        // client, and the second read inside the lock stops two threads from each building one.
        fun getInstance(context: Context): TranslateClient = instance ?: synchronized(this) {
            instance ?: TranslateClient(context.applicationContext).also { instance = it }
        }
    }
}
