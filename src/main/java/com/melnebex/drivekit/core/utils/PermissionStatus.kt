/*
 * Two-value status, VALID or NOT_VALID, for a permission.
 */
package com.melnebex.drivekit.core.utils

enum class PermissionStatus {
    VALID,
    NOT_VALID
}
