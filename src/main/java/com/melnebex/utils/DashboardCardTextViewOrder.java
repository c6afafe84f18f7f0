/*
 * Three plain constants, TRIP, DISTANCE and TIME, ordered as declared.
 */
package com.melnebex.utils;

public enum DashboardCardTextViewOrder {
    TRIP, DISTANCE, TIME
}
