/*
 * Names four optional modules, with no data attached to any of them.
 */
package com.melnebex.config;

public enum DKModule {
    BADGE, CHALLENGE, COACHING, WORKING_HOURS
}
