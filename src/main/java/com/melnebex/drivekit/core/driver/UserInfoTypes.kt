/*
 * Types for reading and updating the driver's first name, last name and pseudo: status enums, the
 * info holder, listeners and callbacks, and the request and response bodies. GetUserInfoResponse
 * and UpdateUserInfoDataRequest carry the same three nullable fields as UserInfo, while
 * UpdateDriverInfosResponse has no fields.
 */
package com.melnebex.drivekit.core.driver

import java.io.Serializable

enum class UpdateUserIdStatus {
    UPDATED, FAILED_TO_UPDATE, INVALID_USER_ID, ALREADY_USED, SAVED_FOR_REPOST
}

enum class UserInfoGetStatus {
    SUCCESS, CACHE_DATA_ONLY, FAILED_TO_SYNC_USER_INFO_CACHE_ONLY
}

class UserInfo(val firstname: String?, val lastname: String?, val pseudo: String?)

interface GetUserInfoQueryListener {
    fun onResponse(status: UserInfoGetStatus, userInfo: UserInfo?)
}

interface UpdateUserInfoQueryListener {
    fun onResponse(status: Boolean)
}

internal interface GetUserInfoCallback {
    fun onResult(status: UserInfoGetStatus, info: UserInfo?)
}

interface UpdateUserInfoCallback {
    fun onResult(success: Boolean)
}

internal class GetUserInfoResponse(val firstname: String?, val lastname: String?, val pseudo: String?)

class UpdateDriverInfosResponse

internal class UpdateUserInfoDataRequest(
    val firstname: String?,
    val lastname: String?,
    val pseudo: String?
) : Serializable
