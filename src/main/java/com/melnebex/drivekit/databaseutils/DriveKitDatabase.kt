/*
 * SQLite storage for the SDK: every table except the coaching one holds rows of id, owner and the
 * entity as Gson JSON, and the helpers read, insert and delete using raw where clauses. All
 * helpers go through the writable database of DriveKit.driveKitDatabase, so it must exist before
 * any call.
 */
package com.melnebex.drivekit.databaseutils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.melnebex.drivekit.core.DriveKit

class DriveKitDatabase(context: Context) : SQLiteOpenHelper(context, "drivekit.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // These generic tables have no primary key, so inserting the same id twice keeps two rows.
        TABLES.forEach { db.execSQL("CREATE TABLE $it (id TEXT, owner TEXT, json TEXT NOT NULL)") }
        // Coaching rows are keyed on id and keep read, type and emission date as columns beside
        // the JSON.
        db.execSQL(
            "CREATE TABLE $COACHING_TABLE (id TEXT PRIMARY KEY, read INTEGER, type TEXT, emissionDate INTEGER, json TEXT NOT NULL)"
        )
    }

    /**
     * The version is fixed at 1, so this is never called.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        const val COACHING_TABLE = "coaching_message"
        val TABLES = listOf(
            "trip", "trip_advice", "fuel_context", "safety_context", "eco_context", "safety_event", "trip_call",
            "speed_limit_context", "energy_context", "challenge", "challenge_detail", "badge", "streak", "ranking",
            "vehicle"
        )
        /**
         * Dates use millisecond precision and a numeric zone offset, and reads parse them with
         * this same Gson.
         */
        val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create()
    }
}

internal val database: SQLiteDatabase get() = DriveKit.driveKitDatabase.writableDatabase

/**
 * args is a vararg placed before orderBy, so orderBy must be passed by name.
 */
internal fun <T> rows(table: String, type: Class<T>, where: String? = null, vararg args: String, orderBy: String? = null): List<T> =
    database.query(table, arrayOf("json"), where, args, null, null, orderBy).use { cursor ->
        val list = mutableListOf<T>()
        // Only the json column is read, and each row becomes one object of the given type.
        while (cursor.moveToNext()) list.add(DriveKitDatabase.gson.fromJson(cursor.getString(0), type))
        list
    }

internal fun insertRow(table: String, id: String?, owner: String?, entity: Any) {
    database.insert(table, null, ContentValues().apply {
        put("id", id)
        put("owner", owner)
        put("json", DriveKitDatabase.gson.toJson(entity))
    })
}

internal fun deleteRows(table: String, where: String? = null, vararg args: String) {
    database.delete(table, where, args)
}

/**
 * If block throws, the transaction ends without being marked successful, so all its writes are
 * rolled back.
 */
internal fun transaction(block: () -> Unit) {
    val db = database
    db.beginTransaction()
    try {
        block()
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}
