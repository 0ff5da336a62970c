package com.dalvik.base.bean.user

/** A rider's account data. */
data class UserPage(
    val userId: String,
    val account: String?,
    val userName: String?,
    val nickName: String?,
    val headUrl: String?,
    val userSignature: String?,
    val userCode: String?,
    val imei: String?,
    val weight: String?,
    val height: String?,
    val sex: String?,
    val bikeWeight: String?,
    val bikeCircle: String?
)

/** A rider's place in the mileage ranking. */
data class ItemRanking(
    val ranking: Int,
    val userId: String,
    val userName: String?,
    val headUrl: String?,
    val mileage: String?
)
