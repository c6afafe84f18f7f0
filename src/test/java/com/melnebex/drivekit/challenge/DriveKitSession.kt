package com.melnebex.drivekit.challenge

import com.melnebex.StubRunner
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.driverdata.DriveKitDriverData
import com.melnebex.stubs.StubServer

/**
 * Drops what an earlier test left in the shared SDK objects (queue, session, trip sync), empties the
 * stand-in, gives it [state], and signs in to DriveKit so that module requests are accepted.
 */
fun signIn(vararg state: Pair<String, Any>): StubServer {
    DriveKit.reset()
    DriveKitDriverData.reset()
    val server = StubServer.get()
    server.clear()
    server.state["drivekit.apiKeys"] = hashSetOf("key")
    state.forEach { server.state[it.first] = it.second }
    DriveKit.setApiKey("key")
    DriveKit.setUserId("driver")
    StubRunner.await { DriveKitSharedPreferencesUtils.getString("drivekit-token") != null }
    return server
}

/** Runs [call] with a collector and waits for its first answer. */
fun <T> answer(call: ((T) -> Unit) -> Unit): T {
    val got = mutableListOf<T>()
    call { got.add(it) }
    StubRunner.await { got.isNotEmpty() }
    return got[0]
}
