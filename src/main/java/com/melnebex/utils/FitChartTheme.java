/*
 * Two plain constants, SAFETY_THEME and EFFICIENCY_THEME, with no fields or methods.
 */
package com.melnebex.utils;

public enum FitChartTheme {
    SAFETY_THEME, EFFICIENCY_THEME
}
