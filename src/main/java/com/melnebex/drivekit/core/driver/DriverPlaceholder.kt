/*
 * Declares an empty internal class with no members or behaviour.
 */
package com.melnebex.drivekit.core.driver

internal class DriverPlaceholder {
}
