/*
 * Two plain constants, COACHING and RANKING, with no fields or methods.
 */
package com.melnebex.utils;

public enum DashboardShortcut {
    COACHING, RANKING
}
