/*
 * Checks the coaching module's message sync against the StubServer: fetching only what changed,
 * filtering by type, ordering, unread counts and marking messages as read. message builds a server
 * JSON entry, messages and ids wrap the listener API in answer so one call returns the status with
 * the messages or their ids, and markAsRead does the same for the success flag. The test edits the
 * server's list between calls to show which server changes a later sync picks up.
 */
package com.melnebex.drivekit.coaching

import com.melnebex.StubRunner
import com.melnebex.drivekit.challenge.answer
import com.melnebex.drivekit.challenge.signIn
import com.melnebex.drivekit.core.SynchronizationType
import com.melnebex.drivekit.databaseutils.entity.CoachingMessage
import com.melnebex.drivekit.databaseutils.entity.DKCoachingType.COACHING
import com.melnebex.drivekit.databaseutils.entity.DKCoachingType.TRIP
import com.melnebex.drivekit.databaseutils.entity.DKReportType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(StubRunner::class)
class DriveKitCoachingTest {

    /**
     * month is written after a single 0, so only 1 to 9 give a well-formed emissionDate;
     * reportType EFFICIENCY is expected to map to DKReportType.ECO_DRIVING.
     */
    private fun message(id: String, type: String, month: Int, read: Boolean) = hashMapOf<String, Any>(
        "id" to id, "title" to "T$id", "emissionDate" to "2024-0$month-01T00:00:00.000+0000", "read" to read,
        "type" to type, "theme" to "SAFETY", "reportType" to "EFFICIENCY"
    )

    private fun messages(call: (CoachingMessagesQueryListener) -> Unit) =
        answer<Pair<MessagesSynchronizationStatus, List<CoachingMessage>>> { got ->
            call(object : CoachingMessagesQueryListener {
                override fun onResponse(status: MessagesSynchronizationStatus, messages: List<CoachingMessage>) =
                    got(status to messages)
            })
        }

    private fun ids(call: (CoachingMessagesQueryListener) -> Unit) = messages(call).let { it.first to it.second.map { m -> m.id } }

    private fun markAsRead(id: String) = answer<Boolean> { got ->
        DriveKitCoaching.markMessageAsRead(id, COACHING, object : CoachingMarkMessageAsReadQueryListener {
            override fun onResponse(success: Boolean) = got(success)
        })
    }

    @Test
    fun messagesAreSyncedSinceTheLastUpdateFilteredCountedAndMarkedRead() {
        val server = signIn(
            "coachingMessages" to arrayListOf(
                message("m1", "COACHING", 1, false), message("m2", "TRIP", 2, false), message("m3", "COACHING", 3, true)
            )
        )
        // Resetting the coaching module clears its last-update mark, so this first getMessages
        // fetches all three messages.
        DriveKitCoaching.reset()
        // The default order is newest emission first: m3 (month 3), then m2, then m1.
        assertEquals(MessagesSynchronizationStatus.SUCCESS to listOf("m3", "m2", "m1"), ids { DriveKitCoaching.getMessages(it) })

        @Suppress("UNCHECKED_CAST")
        val stored = server.state["coachingMessages"] as MutableList<MutableMap<String, Any>>
        // The title of m1 changes without an updatedAt, so a sync since the last update must skip
        // it; the Tm1 check below confirms the old title is kept.
        stored[0]["title"] = "changed without update"
        // m4 gets an updatedAt one minute ahead of now, so it counts as changed since the last
        // sync and is fetched.
        stored.add(message("m4", "COACHING", 4, false).apply { put("updatedAt", System.currentTimeMillis() + 60_000) })
        // Filtered to COACHING with the true flag, the list comes oldest first, m1, m3, m4, unlike
        // the default order.
        val coaching = messages { DriveKitCoaching.getMessages(COACHING, true, it) }.second
        assertEquals(listOf("m1", "m3", "m4"), coaching.map { it.id })
        assertEquals("Tm1" to DKReportType.ECO_DRIVING, coaching[0].title to coaching[0].reportType)
        assertEquals(listOf("m2"), ids { DriveKitCoaching.getMessages(TRIP, it) }.second)
        // The cache holds all four messages, newest first, with the CACHE_DATA_ONLY status.
        assertEquals(
            MessagesSynchronizationStatus.CACHE_DATA_ONLY to listOf("m4", "m3", "m2", "m1"),
            ids { DriveKitCoaching.getMessages(type = SynchronizationType.CACHE, listener = it) }
        )

        // Unread are m1, m2 and m4 (m3 came read), so 3 in all and 2 of type COACHING.
        assertEquals(3, DriveKitCoaching.getUnreadMessagesCountByType())
        assertEquals(2, DriveKitCoaching.getUnreadMessagesCountByType(COACHING))
        // Marking m1 succeeds and sets read on the server copy too; m2 is a TRIP message, so
        // marking it with the COACHING type fails and the total stays 2.
        assertEquals(true, markAsRead("m1"))
        assertEquals(1, DriveKitCoaching.getUnreadMessagesCountByType(COACHING))
        assertEquals(true, stored[0]["read"])
        assertEquals(false, markAsRead("m2"))
        assertEquals(2, DriveKitCoaching.getUnreadMessagesCountByType())
    }
}
