/*
 * Four plain constants, SAFETY, EFFICIENCY, PHONE_DISTRACTION and SPEEDING, without fields.
 */
package com.melnebex.utils;

public enum DashboardTheme {
    SAFETY, EFFICIENCY, PHONE_DISTRACTION, SPEEDING
}
