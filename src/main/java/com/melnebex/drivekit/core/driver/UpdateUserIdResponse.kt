/*
 * Server reply to a user-id update, carrying the id that gets saved locally.
 */
package com.melnebex.drivekit.core.driver

data class UpdateUserIdResponse(val userId: String)
