/*
 * Has no fields, so a parsed answer of this type only signals that the call succeeded.
 */
package com.melnebex.drivekit.tripanalysis.entity

class SharePositionResponse
