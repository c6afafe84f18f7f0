/*
 * Reads and writes app settings by key in the default SharedPreferences. Each getter returns the
 * stored value or a fixed default. Each setter goes through put, which picks the typed editor call
 * and saves in the background. An instance holds nothing but the preferences object, so every
 * instance sees the same values.
 */
package com.melnebex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The app's settings, kept in the default SharedPreferences (the file cleanAppData clears). */
public class AppPreferencesUtils {
    private final SharedPreferences prefs;

    private AppPreferencesUtils(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns a new wrapper on each call. They share the default preferences, so a value written
     * through one can be read through another.
     */
    public static AppPreferencesUtils getInstance(Context context) {
        return new AppPreferencesUtils(context);
    }

    /**
     * Chooses the editor call from the value's runtime type. Boolean, Integer and Long get typed
     * entries, and anything else goes through putString. A null value therefore removes the key,
     * and the getter returns its default again.
     */
    private void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else editor.putString(key, (String) value);
        // apply changes the in-memory values at once and writes to disk in the background, so a
        // read straight afterwards sees the new value.
        editor.apply();
    }

    public int getBuildNumberPref() {
        return prefs.getInt("buildNumberPref", 0);
    }

    public void setBuildNumberPref(int buildNumber) {
        put("buildNumberPref", buildNumber);
    }

    public String getEmailPref() {
        // A missing email reads as an empty string; the other string settings behave the same way.
        return prefs.getString("emailPref", "");
    }

    public void setEmailPref(String email) {
        put("emailPref", email);
    }

    public String getUserIdPref() {
        return prefs.getString("userIdPref", "");
    }

    public void setUserIdPref(String userId) {
        put("userIdPref", userId);
    }

    public long getFirstConnectionDate() {
        return prefs.getLong("firstConnectionDatePref", 0);
    }

    public void setFirstConnectionDate() {
        // Stores the current time in milliseconds since the epoch. The getter returns 0 until this
        // runs.
        put("firstConnectionDatePref", System.currentTimeMillis());
    }

    public String getTokenPref() {
        return prefs.getString("tokenPref", "");
    }

    public void setTokenPref(String token) {
        put("tokenPref", token);
    }

    public String getRefreshTokenPref() {
        return prefs.getString("refreshTokenPref", "");
    }

    public void setRefreshTokenPref(String refreshToken) {
        put("refreshTokenPref", refreshToken);
    }

    public String getTeamNamePref() {
        return prefs.getString("teamNamePref", "");
    }

    public boolean getFirstDriveKitVersion() {
        // Defaults to true, so it reads true until setFirstDriveKitVersion stores false.
        return prefs.getBoolean("firstDriveKitVersionPref", true);
    }

    public void setFirstDriveKitVersion(boolean first) {
        put("firstDriveKitVersionPref", first);
    }

    public String getContractNumberPref() {
        return prefs.getString("contractNumberPref", "");
    }

    public void setContractNumberPref(String contractNumber) {
        put("contractNumberPref", contractNumber);
    }

    public void setAcceptPushDataPref(String acceptPushData) {
        put("acceptPushDataPref", acceptPushData);
    }

    public void setRankingPref(boolean ranking) {
        put("rankingPref", ranking);
    }

    /**
     * Both version checks read 0 until a version is stored.
     */
    public int getMinimalAppLastCheckVersionPref() {
        return prefs.getInt("minimalAppLastCheckVersionPref", 0);
    }

    public void setMinimalAppLastCheckVersionPref(int version) {
        put("minimalAppLastCheckVersionPref", version);
    }

    public int getCurrentStoreAppLastCheckVersionPref() {
        return prefs.getInt("currentStoreAppLastCheckVersionPref", 0);
    }

    public void setCurrentStoreAppLastCheckVersionPref(int version) {
        put("currentStoreAppLastCheckVersionPref", version);
    }

    public void setDisplayUpdateVersionPref(boolean display) {
        put("displayUpdateVersionPref", display);
    }
}
