package com.pelvolin.parentconnect.app.android.swargaranischool.utility

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ServiceFactory {

    @GET("signup?schoolCode=${Constants.SCHOOL_ID}")
    fun signup(@Query("mobileNo") phone: String): Call<String>

    @GET("pcOtpVerification?schoolCode=${Constants.SCHOOL_ID}")
    fun otpVerification(@Query("mobileNo") phone: String, @Query("otp") otp: String): Call<String>

    @POST("forceUpdation?schoolCode=${Constants.SCHOOL_ID}")
    fun forceupdate(@Query("versionName") version: String): Call<String>

}
