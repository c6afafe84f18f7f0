/*
 * Three plain constants, SAFETY, EFFICIENCY and DISTRACTION, with no fields or methods.
 */
package com.melnebex.utils;

public enum Theme {
    SAFETY, EFFICIENCY, DISTRACTION
}
