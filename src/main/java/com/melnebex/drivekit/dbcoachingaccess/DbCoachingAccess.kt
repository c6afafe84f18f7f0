/*
 * Local storage for coaching messages in one table. Each row holds the whole message as JSON plus
 * separate id, read, type and emissionDate columns used for filtering and sorting. Reads go either
 * through the fixed find methods, ordered by emission date, or through MessagesQuery, which builds
 * a where clause with bound arguments. Writes replace rows by id.
 */
package com.melnebex.drivekit.dbcoachingaccess

import android.content.ContentValues
import com.melnebex.drivekit.databaseutils.DriveKitDatabase
import com.melnebex.drivekit.databaseutils.DriveKitDatabase.Companion.COACHING_TABLE
import com.melnebex.drivekit.databaseutils.database
import com.melnebex.drivekit.databaseutils.deleteRows
import com.melnebex.drivekit.databaseutils.entity.CoachingMessage
import com.melnebex.drivekit.databaseutils.entity.DKCoachingType
import com.melnebex.drivekit.databaseutils.rows
import com.melnebex.drivekit.databaseutils.transaction

object DbCoachingAccess {
    /**
     * Builder whose where text and args grow together. Each whereEqualTo adds one placeholder and
     * one argument, so their counts stay equal.
     */
    class MessagesQuery {
        private val where = StringBuilder()
        private val args = mutableListOf<String>()

        /**
         * The column name is pasted into the SQL as text, and only the value is bound. Calls must
         * be separated by and(); otherwise the two conditions run together.
         */
        fun whereEqualTo(column: String, value: Any): MessagesQuery {
            where.append("$column = ?")
            // value is turned into text with toString, so a Boolean becomes "true", not 1.
            args.add(value.toString())
            return this
        }

        fun and(): MessagesQuery {
            where.append(" AND ")
            return this
        }

        /**
         * Returns the same builder unchanged.
         */
        fun query() = this

        /**
         * An empty where becomes null, so a query with no conditions returns every message. The
         * rows are CoachingMessage, so any T other than CoachingMessage fails only when an element
         * is used.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> execute(): List<T> =
            rows(COACHING_TABLE, CoachingMessage::class.java, where.toString().ifEmpty { null }, *args.toTypedArray()) as List<T>
    }

    fun messagesQuery() = MessagesQuery()

    /**
     * No filter is applied here. Only the sort direction varies with the flag.
     */
    fun findAllMessages(orderByEmissionDateAsc: Boolean): List<CoachingMessage> =
        rows(COACHING_TABLE, CoachingMessage::class.java, orderBy = order(orderByEmissionDateAsc))

    fun findMessagesByType(type: DKCoachingType, orderByEmissionDateAsc: Boolean): List<CoachingMessage> =
        rows(COACHING_TABLE, CoachingMessage::class.java, "type = ?", type.getType(), orderBy = order(orderByEmissionDateAsc))

    /**
     * replace overwrites a stored row with the same id, so re-saving a message updates it rather
     * than duplicating it. All writes share one transaction.
     */
    fun saveCoachingMessages(messages: List<CoachingMessage>) = transaction {
        messages.forEach {
            database.replace(COACHING_TABLE, null, ContentValues().apply {
                put("id", it.id)
                // read is stored as 1 or 0, so queries on it must compare with those numbers.
                put("read", if (it.isRead) 1 else 0)
                put("type", it.type.getType())
                // Epoch milliseconds. A message without emissionDate stores null here.
                put("emissionDate", it.emissionDate?.time)
                put("json", DriveKitDatabase.gson.toJson(it))
            })
        }
    }

    fun reset() = deleteRows(COACHING_TABLE)

    /**
     * For example, true gives "emissionDate ASC" and false gives "emissionDate DESC".
     */
    private fun order(asc: Boolean) = "emissionDate " + if (asc) "ASC" else "DESC"
}
