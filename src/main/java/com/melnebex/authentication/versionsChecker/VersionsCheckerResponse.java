/*
 * Holds two Android version numbers, a minimum and a current one, both ints that read as 0 if
 * never filled.
 */
package com.melnebex.authentication.versionsChecker;

public class VersionsCheckerResponse {
    private int minAndroidVersion;
    private int currentAndroidVersion;

    public int getMinAndroidVersion() {
        return minAndroidVersion;
    }

    public int getCurrentAndroidVersion() {
        return currentAndroidVersion;
    }
}
