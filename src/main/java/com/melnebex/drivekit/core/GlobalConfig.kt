package com.melnebex.drivekit.core

internal class GlobalConfig {

    var userId: String? = null
    var apiKey: String? = null
    var sandbox: Boolean = false
        private set
    var baseUrl: String = "https://service.api.example"
        private set

    val isConfigured: Boolean
        get() = userId != null && apiKey != null

    /**
     * baseUrl changes only here, and always follows the sandbox flag, between the two hosts.
     */
    fun setSandboxMode(enable: Boolean) {
        sandbox = enable

        baseUrl = if (sandbox) {
            "https://develop.api.example"
        } else {
            "https://service.api.example"
        }
    }
}
