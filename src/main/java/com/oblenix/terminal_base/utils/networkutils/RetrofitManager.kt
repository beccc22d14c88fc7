package com.oblenix.terminal_base.utils.networkutils

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the TerminalService clients: Gson for the JSON bodies and the coroutine adapter for the
 * Deferred results. Every call passes its whole address through @Url, so the base URL is only the
 * backend host the code names and is never used on its own.
 */
object RetrofitManager {
    private const val BASE_URL = "http://pc.vendor.example/"

    /**
     * Receives the progress of the responses read through getDownService().
     */
    private var listener: ProgressResponseBody.ProgressListener? = null

    val service: TerminalService by lazy { create(OkHttpClient.Builder().build()) }

    fun setListener(listener: ProgressResponseBody.ProgressListener) {
        this.listener = listener
    }

    /**
     * A client whose response bodies are wrapped in ProgressResponseBody, so reading a download
     * reports its progress to the listener set last.
     */
    fun getDownService(): TerminalService {
        val client = OkHttpClient.Builder()
            .addNetworkInterceptor(Interceptor { chain ->
                val response = chain.proceed(chain.request())
                val progressListener = listener
                if (progressListener == null) {
                    response
                } else {
                    response.newBuilder().body(ProgressResponseBody(response.body(), progressListener)).build()
                }
            })
            .build()
        return create(client)
    }

    private fun create(client: OkHttpClient): TerminalService {
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
            .create(TerminalService::class.java)
    }
}
