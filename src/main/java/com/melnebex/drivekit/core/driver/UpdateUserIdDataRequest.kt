/*
 * Request body carrying the new user id for the update PUT.
 */
package com.melnebex.drivekit.core.driver

import java.io.Serializable

data class UpdateUserIdDataRequest(val userId: String) : Serializable
