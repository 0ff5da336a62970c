/*
 * Declares the device endpoints as Retrofit suspend functions. Each posts form fields and returns
 * the server's ApiResult envelope, and each takes sign and companyId along with imei and userId.
 */
package com.zalleno.app.module.device.data

import api.ApiResult
import bean.DeviceDetail
import network.ServiceCreator
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface DeviceApi {
    companion object {
        /**
         * This is a getter, so each read builds a new service on the current base URL.
         */
        val service: DeviceApi
            get() = ServiceCreator.getService(DeviceApi::class.java)
    }

    /**
     * Returns the device's vehicle and last ride.
     */
    @FormUrlEncoded
    @POST("dev-api/api/vehicle/device/getDeviceDetail")
    suspend fun deviceDetail(
        @Field("imei") imei: String,
        @Field("userId") userId: String,
        @Field("sign") sign: String,
        @Field("companyId") companyId: String
    ): ApiResult<DeviceDetail>

    /**
     * The envelope's data is a string; callers check isSuccess.
     */
    @FormUrlEncoded
    @POST("dev-api/api/vehicle/device/unbinding")
    suspend fun unbinding(
        @Field("imei") imei: String,
        @Field("userId") userId: String,
        @Field("sign") sign: String,
        @Field("companyId") companyId: String
    ): ApiResult<String>

    /** cyclingLogList: sync.SyncRide in JSON. */
    @FormUrlEncoded
    @POST("dev-api/api/vehicle/cyclingLog/uploadCyclingLog")
    suspend fun uploadRides(
        @Field("imei") imei: String,
        @Field("userId") userId: String,
        @Field("cyclingLogList") cyclingLogList: String,
        @Field("sign") sign: String,
        @Field("companyId") companyId: String
    ): ApiResult<Int>
}
