/*
 * Wraps one private preferences file, drivekit-preferences, fetched anew on every access from
 * DriveKit.applicationContext, which must be set first or the !! throws. Primitive values go
 * straight into preferences, while objects and lists are stored as Gson JSON strings. Every write
 * uses apply, so the disk write is asynchronous but reads see the new value at once.
 */
package com.melnebex.drivekit.core

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.lang.reflect.Type

object DriveKitSharedPreferencesUtils {

    private val prefs: SharedPreferences
        get() = DriveKit.applicationContext!!.getSharedPreferences("drivekit-preferences", Context.MODE_PRIVATE)

    private val gson = Gson()

    fun contains(key: String): Boolean = prefs.contains(key)

    fun remove(key: String) = prefs.edit().remove(key).apply()

    fun getString(key: String): String? = prefs.getString(key, null)

    fun setString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    fun setBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)

    fun setInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    /**
     * A missing float or long key reads as 0.
     */
    fun getFloat(key: String): Float = prefs.getFloat(key, 0f)

    fun setFloat(key: String, value: Float) = prefs.edit().putFloat(key, value).apply()

    fun getLong(key: String): Long = prefs.getLong(key, 0L)

    fun setLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    /**
     * A missing key gives null, because Gson returns null for null input.
     */
    fun <T> getSerializable(key: String, type: Class<T>): T? = gson.fromJson(getString(key), type)

    fun setSerializable(key: String, value: Any?) = setString(key, gson.toJson(value))

    /**
     * A missing key yields an empty list instead of null; the cast is unchecked, so T has to be a
     * list type.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getSerializableList(key: String, type: Type): T =
        (gson.fromJson<T>(getString(key), type) ?: emptyList<Any>()) as T

    fun setSerializableList(key: String, value: List<*>) = setString(key, gson.toJson(value))
}
