/*
 * Three classes with no members. CustomTripInfo takes a Context in its constructor but doesn't
 * keep it as a property.
 */
package com.melnebex.drivekit.driverdata.model

import android.content.Context

class CustomHeader

class CustomMapScreen

class CustomTripInfo(context: Context)
