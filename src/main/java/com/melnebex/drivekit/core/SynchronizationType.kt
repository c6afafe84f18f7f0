/*
 * Enum of two synchronization choices, carrying no values of its own.
 */
package com.melnebex.drivekit.core

enum class SynchronizationType {
    DEFAULT, CACHE
}
