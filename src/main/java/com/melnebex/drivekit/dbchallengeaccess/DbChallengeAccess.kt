/*
 * Local storage for challenges and their per-challenge details, in two tables keyed by challenge
 * id. Saves work as per-row upserts inside a transaction. The delete methods clear either one row
 * or whole tables.
 */
package com.melnebex.drivekit.dbchallengeaccess

import com.melnebex.drivekit.databaseutils.deleteRows
import com.melnebex.drivekit.databaseutils.entity.Challenge
import com.melnebex.drivekit.databaseutils.entity.ChallengeDetail
import com.melnebex.drivekit.databaseutils.insertRow
import com.melnebex.drivekit.databaseutils.rows
import com.melnebex.drivekit.databaseutils.transaction

object DbChallengeAccess {
    fun findAllChallenges(): List<Challenge> = rows("challenge", Challenge::class.java)

    /**
     * Each challenge replaces only its own row. Stored challenges absent from the list are kept,
     * so clearing stale ones needs deleteChallengesList.
     */
    fun saveChallenges(challenges: List<Challenge>) = transaction {
        challenges.forEach {
            deleteRows("challenge", "id = ?", it.id)
            insertRow("challenge", it.id, null, it)
        }
    }

    fun deleteChallengesList() = deleteRows("challenge")

    fun findChallengeDetailById(challengeId: String): ChallengeDetail? =
        rows("challenge_detail", ChallengeDetail::class.java, "id = ?", challengeId).firstOrNull()

    /**
     * delete is called inside the same transaction, so the old detail is never missing without the
     * new one being written.
     */
    fun saveChallengeDetail(detail: ChallengeDetail) = transaction {
        delete(detail)
        insertRow("challenge_detail", detail.challengeId, null, detail)
    }

    fun delete(detail: ChallengeDetail) = deleteRows("challenge_detail", "id = ?", detail.challengeId)

    /**
     * Clears both tables with two separate deletes and no transaction.
     */
    fun delete() {
        deleteChallengesList()
        deleteRows("challenge_detail")
    }
}
