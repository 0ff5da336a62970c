/*
 * Declares the Retrofit service for ride logs, the mileage ranking, shared posts ("dynamic"
 * endpoints), account data, verification codes and registration. Each method is a suspend function
 * that sends a form-encoded POST and returns the decoded body wrapped in ApiResult. Every endpoint
 * takes `sign` and `companyId` fields along with its own arguments, and every value is sent as a
 * String, including numeric ones such as pageSize and pageNum. Callers get an implementation
 * through `service` and call the methods from a coroutine.
 */
package com.zalleno.app.module.tab.data

import api.ApiResult
import com.dalvik.base.bean.user.ItemRanking
import com.dalvik.base.bean.user.UserPage
import model.RideData
import model.RideDetail
import model.ShareList
import network.ServiceCreator
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AccountApi {

    companion object {
        /**
         * The getter runs on every read, so each access to `service` calls
         * ServiceCreator.getService again; whether that returns a shared instance depends on
         * ServiceCreator.
         */
        val service: AccountApi
            get() = ServiceCreator.getService(AccountApi::class.java)
    }

    @FormUrlEncoded
    @POST("dev-api/api/vehicle/cyclingLog/getUserForCyclingLog")
    suspend fun listRideData(
        @Field("group") group : String,
        @Field("type") type : String,
        @Field("imei") imei : String,
        @Field("userId") userId : String,
        @Field("sign") sign : String,
        @Field("companyId") companyId : String
    ): ApiResult<RideData>

    @FormUrlEncoded
    @POST("dev-api/api/vehicle/cyclingLog/getCyclingLogDetail")
    suspend fun requestRideDetail(
        @Field("cyclingLogId") cyclingLogId : String,
        @Field("sign") sign : String,
        @Field("companyId") companyId : String
    ): ApiResult<RideDetail>

    @FormUrlEncoded
    @POST("dev-api/api/vehicle/cyclingLog/getUserRanking")
    suspend fun listMileageRankingData(
        @Field("type") type : String,
        @Field("sign") sign : String,
        @Field("companyId") companyId : String
    ): ApiResult<List<ItemRanking>>

    /**
     * Paging is driven by the caller. For example, pageSize "10" and pageNum "2" are sent as the
     * strings "10" and "2".
     */
    @FormUrlEncoded
    @POST("dev-api/api/dynamic/getDynamic")
    suspend fun listShare(
        @Field("loginUserId") loginUserId : String,
        @Field("type") type : String,
        @Field("pageSize") pageSize : String,
        @Field("pageNum") pageNum : String,
        @Field("userId") userId : String,
        @Field("sign") sign : String,
        @Field("companyId") companyId : String
    ) : ApiResult<ShareList>

    @FormUrlEncoded
    @POST("dev-api/api/dynamic/delDynamic")
    suspend fun deleteShare(
        @Field("dynamicId") dynamicId : String,
        @Field("userId") userId: String,
        @Field("sign") sign : String,
        @Field("companyId") companyId : String
    ) : ApiResult<String>

    /**
     * This takes the same fields as actionUnDo and differs only in the endpoint, like versus
     * cancelLike, so callers must pass matching `type` and `dynamicId` values to undo an action.
     */
    @FormUrlEncoded
    @POST("dev-api/api/dynamic/like")
    suspend fun actionDo(
        @Field("type") type : String,
        @Field("dynamicId") dynamicId : String,
        @Field("userId") userId: String,
        @Field("sign") sign : String,
        @Field("companyId") companyId : String
    ) : ApiResult<String>

    @FormUrlEncoded
    @POST("dev-api/api/dynamic/cancelLike")
    suspend fun actionUnDo(
        @Field("type") type : String,
        @Field("dynamicId") dynamicId : String,
        @Field("userId") userId: String,
        @Field("sign") sign : String,
        @Field("companyId") companyId : String
    ) : ApiResult<String>

    @FormUrlEncoded
    @POST("dev-api/api/vehicle/user/getUserData")
    suspend fun account(
        @Field("userId") userId: String,
        @Field("sign") sign : String,
        @Field("companyId") companyId : String
    ) : ApiResult<UserPage>

    /**
     * The same `account` and `type` pair is expected later by verifyEmailCode, so a caller
     * requesting a code and then checking it should send identical values to both.
     */
    @FormUrlEncoded
    @POST("dev-api/api/vehicle/user/sendVerificationCode")
    suspend fun requestEmailCode(
        @Field("account") account : String,
        @Field("sendType") sendType : String,
        @Field("sign") sign : String,
        @Field("type") type : String,
        @Field("companyId") companyId : String
    ) : ApiResult<String>

    @FormUrlEncoded
    @POST("dev-api/api/vehicle/user/verificationCodeLogin")
    suspend fun verifyEmailCode(
        @Field("account") account : String,
        @Field("code") code : String,
        @Field("sign") sign : String,
        @Field("type") type : String,
        @Field("companyId") companyId : String
    ) : ApiResult<String>

    /**
     * The password travels as a plain form field in the request body, so it is only as protected
     * as the transport configured in ServiceCreator.
     */
    @FormUrlEncoded
    @POST("dev-api/api/vehicle/user/register")
    suspend fun register(
        @Field("account") account : String,
        @Field("password") password : String,
        @Field("countryCode") countryCode : String,
        @Field("country") country : String,
        @Field("sign") sign : String,
        @Field("type") type : String,
        @Field("companyId") companyId : String
    ) : ApiResult<String>

    @FormUrlEncoded
    @POST("dev-api/api/vehicle/cyclingLog/updateCyclingLogForName")
    suspend fun updateRideName(
        @Field("cyclingLogId") cyclingLogId : String,
        @Field("name") name : String,
        @Field("sign") sign : String,
        @Field("companyId") companyId : String
    ): ApiResult<String>
}
