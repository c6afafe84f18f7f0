package com.melnebex.drivekit.core

internal class GlobalConfig {

    var userId: String? = null
    var apiKey: String? = null
    var sandbox: Boolean = false
        private set
    var baseUrl: String = host("service.api.example")
        private set

    val isConfigured: Boolean
        get() = userId != null && apiKey != null

    /**
     * baseUrl changes only here, and always follows the sandbox flag, between the two hosts.
     */
    fun setSandboxMode(enable: Boolean) {
        sandbox = enable

        baseUrl = if (sandbox) {
            host("develop.api.example")
        } else {
            host("service.api.example")
        }
    }

    /** The setting melnebex.stub.url, when set, puts the host behind that server (the stand-in under stubs/). */
    private fun host(name: String): String =
        System.getProperty("melnebex.stub.url")?.let { "$it/$name" } ?: "https://$name"
}
