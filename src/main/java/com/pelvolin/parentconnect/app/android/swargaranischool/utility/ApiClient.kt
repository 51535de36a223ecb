/*
 * Builds Retrofit instances bound to Constants.ROOT_URL: one converts bodies with Gson, the other
 * passes them through as plain strings. Both are computed properties with no backing field, so
 * every read builds a fresh OkHttpClient and Retrofit; a caller that wants to reuse a client must
 * keep the returned instance.
 */
package com.pelvolin.parentconnect.app.android.swargaranischool.utility

import com.pelvolin.parentconnect.app.android.swargaranischool.BuildConfig

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ApiClient {

    companion object {
        val client: Retrofit
            get(){
                val interceptor = HttpLoggingInterceptor()
                // BODY level logs the full request and response, including query values such as
                // phone numbers and OTPs, so only a debug build logs.
                interceptor.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
                // Connect, write and read each wait up to 60 seconds before the call fails; the
                // scalars client below sets no timeouts and keeps OkHttp's defaults.
                val client = OkHttpClient.Builder().
                        connectTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .addInterceptor(interceptor)
                        .build()
                val retrofit = Retrofit.Builder()
                        .baseUrl(Constants.ROOT_URL)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(client)
                        .build()
                return retrofit
            }

        val clientScalars: Retrofit
            get(){
                val interceptor = HttpLoggingInterceptor()
                interceptor.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
                val client = OkHttpClient.Builder().addInterceptor(interceptor).build()
                // The scalars converter hands the raw response text to Call<String> methods such
                // as those in ServiceFactory, with no JSON parsing.
                val retrofitScalar = Retrofit.Builder()
                        .baseUrl(Constants.ROOT_URL)
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .client(client)
                        .build()
                return retrofitScalar
            }
    }

}
