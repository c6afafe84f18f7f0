/*
 * Keeps a persisted, ordered queue of HTTP tasks and sends them one at a time, passing each result
 * to the RequestListener registered under the task's identifier. addRequest builds a task, queues
 * it and calls sendNetworkTask, which sends the head of the queue through sendTask; onResponse and
 * onErrorResponse clear the running flag, keep or drop the finished task and start the next one.
 * The queue, the running flag and the current request and task are shared state guarded by mutex.
 * Queue changes are written to shared preferences, so tasks left from an earlier run are sent
 * again once the object is initialized.
 */
package com.melnebex.drivekit.core.networking

import android.net.Uri
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.android.volley.AuthFailureError
import com.android.volley.ClientError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.networking.DriveKitRequest
import com.melnebex.drivekit.networking.DriveKitRequestListener
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.Serializable

internal object NetworkingTaskManager: DriveKitRequestListener {

    /**
     * Listeners are keyed by request identifier; a task whose identifier has no entry is still
     * sent, but its result reaches no one.
     */
    private val requestListeners = mutableMapOf<String, RequestListener>()

    private val mutex = Object()

    /**
     * Index 0 is the task that sendNetworkTask sends next.
     */
    private val networkTasks: MutableList<NetworkTask> = DriveKitSharedPreferencesUtils.getSerializableList<List<NetworkTask>>(
        "drivekit-network-tasks",
        object : TypeToken<List<NetworkTask>>() {}.type).toMutableList()

    private var currentRequest: DriveKitRequest? = null
    private var currentTask: NetworkTask? = null
    /**
     * This stays true while a request is in flight; sendTask refuses to start another until a
     * response handler, reset or an empty queue clears it.
     */
    private var networkTaskRunning = false

    init {
        if (networkTasks.isNotEmpty()) {
            sendNetworkTask()
        }
    }

    private fun addLoginRequest() {
        UserRegistrationListener.login()
    }

    /**
     * With no stored token, or an empty one, there is nothing to refresh, so a full login is
     * requested instead.
     */
    private fun addRefreshTokenRequest() {
        val token = DriveKitSharedPreferencesUtils.getString("drivekit-token")
        if (token.isNullOrEmpty()) {
            addLoginRequest()
        } else {
            UserRegistrationListener.refreshToken()
        }
    }

    /**
     * Writes the stored token into the task's own header map and returns true; without a token it
     * starts a login and returns false, so the caller holds the task back.
     */
    private fun addToken(headers: MutableMap<String, String>): Boolean {
        val token = DriveKitSharedPreferencesUtils.getString("drivekit-token")
        return if (token != null) {
            headers["Authorization"] = token
            true
        } else {
            addLoginRequest()
            false
        }
    }

    /**
     * Appends each parameter as key=value with a URI-encoded value, then cuts the trailing '&';
     * for example, "/a" with {x: "1 2"} gives "/a?x=1%202". A null or empty map returns the url
     * unchanged.
     */
    private fun buildUrl(url: String, parameters: Map<String, String>?): String {
        parameters?.let { parametersMap ->
            var urlWithParameter = "$url?"
            if (parametersMap.isNotEmpty()) {
                parametersMap.keys.forEach {
                    val value = Uri.encode(parametersMap[it])
                    urlWithParameter += "$it=$value&"
                }

                return urlWithParameter.substring(0, urlWithParameter.length - 1)
            }
        }

        return url
    }

    /**
     * Starts from a JSON Content-Type header; a caller header with the same key overrides it.
     */
    private fun createHeaders(headers: Map<String, String>?): MutableMap<String, String> {
        val headersMap = mutableMapOf(Pair("Content-Type", "application/json"))
        if (!headers.isNullOrEmpty()) {
            headersMap.putAll(headers)
        }

        return headersMap
    }

    /**
     * The worker runs only with a connected network; the unique name with KEEP leaves an already
     * pending worker in place instead of queueing a second one.
     */
    private fun createWorkerTask() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val workRequest = OneTimeWorkRequest.Builder(NetworkWorkRequest::class.java)
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance().enqueueUniqueWork(
            "DriveKit worker network",
            ExistingWorkPolicy.KEEP,
            workRequest
        )

        DriveKitLog.i("DriveKit Core", "Wait network connectivity to perform waiting requests")
    }

    /**
     * A null body gives a null string; dates are written with the pattern shown, including
     * milliseconds and zone offset.
     */
    private fun getJsonBody(data: Serializable?): String? = data?.let {
        val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create()
        gson.toJson(data)
    }

    private fun saveNetworkTasks() {
        DriveKitSharedPreferencesUtils.setSerializableList(
            "drivekit-network-tasks",
            networkTasks
        )
        DriveKitLog.i("DriveKit Core", "Network tasks save locally")
    }

    /**
     * While another request is running this does nothing, and the task simply stays queued.
     * Otherwise it builds a DriveKitRequest with this object as its listener. The !! on
     * applicationContext throws if DriveKit has no context set.
     */
    private fun sendTask(task: NetworkTask) {
        synchronized(mutex) {
            if (!networkTaskRunning) {
                currentRequest = DriveKitRequest(
                    task.method.volleyValue(),
                    task.url,
                    task.identifier,
                    task.body,
                    this,
                    task.headers,
                    DriveKit.applicationContext!!,
                    task.timeoutMs
                )
                // This is remembered so that the handlers remove exactly this task, even if a HIGH
                // priority task is inserted ahead of it in the meantime.
                currentTask = task
                DriveKitLog.i("DriveKit Core", "Network task with identifier ${task.identifier} sent")
                networkTaskRunning = true
            }
        }
    }

     /**
     * Add a request to the queue of DriveKit
     *
     * @param method the [Method] HTTP method
     * @param url the request url
     * @param identifier identifier used to register a [RequestListener]
     * @param headers optional headers to add to the request
     * @param parameters optional parameters to add to the [url]
     * @param data optional [Serializable] data that will be send in the request body
     * @param needAuth add the "Authorization" header with the API TOKEN
     */
     fun addRequest(
        method: Method,
        url: String,
        identifier: String,
        headers: Map<String, String>?,
        parameters: Map<String, String>?,
        data: Serializable?,
        needAuth: Boolean,
        priority: Priority = Priority.LOW,
        timeoutMs: Int = 15000
    ) {
        val headersMap = createHeaders(headers)
        val task = NetworkTask(
            method,
            buildUrl(url, parameters),
            identifier,
            headersMap,
            getJsonBody(data),
            needAuth,
            timeoutMs
        )
        synchronized(mutex) {
            // An equal task that is already queued is not added twice, yet the queue is still
            // saved and a send is still attempted.
            if (!networkTasks.contains(task)) {
                // A HIGH task goes to the front and is sent as soon as the running request
                // finishes; a LOW task goes to the back.
                if (priority == Priority.HIGH) {
                    networkTasks.add(0, task)
                } else {
                    networkTasks.add(task)
                }
            }
            saveNetworkTasks()
        }

        // This call is made outside the lock; if a request is already running, sendTask ignores
        // it.
        sendNetworkTask()
    }

    fun isRequestListenerRegistered(identifier: String): Boolean = requestListeners.keys.contains(identifier)

    override fun onErrorResponse(
        identifier: String,
        error: VolleyError
    ) {
        synchronized(mutex) {
            networkTaskRunning = false
            currentRequest = null
        }

        // The value -1 means no HTTP response arrived at all, as with a timeout; the message stays
        // "Request error" when there is no response body.
        val httpStatusCode = error.networkResponse?.statusCode ?: -1
        var message = "Request error"
        error.networkResponse?.data?.let {
            message = String(it)
        }

        // Each Volley error class maps to a RequestError. For example, a ClientError with status
        // 429 gives LIMIT_REACHED only for "drivekit-auth" and CLIENT_ERROR for any other request,
        // while status 401 gives UNAUTHENTICATED.
        val errorType = when {
            (error is TimeoutError || error is NoConnectionError || error is NetworkError) -> RequestError.NO_NETWORK
            (error is AuthFailureError || error is ClientError) -> when(httpStatusCode) {
                401 -> RequestError.UNAUTHENTICATED
                403 -> RequestError.FORBIDDEN
                429 -> if (identifier == "drivekit-auth") {
                    RequestError.LIMIT_REACHED
                } else {
                    RequestError.CLIENT_ERROR
                }
                else -> RequestError.CLIENT_ERROR
            }
            (error is ServerError) -> RequestError.SERVER_ERROR
            else -> RequestError.UNKNOWN_ERROR
        }

        // The failing request's own listener hears first, before the queue is handled below.
        requestListeners[identifier]?.onErrorResponse(httpStatusCode, errorType, message)

        DriveKitLog.e("DriveKit Core", "Error response received for network task with identifier $identifier and http status code $httpStatusCode")

        when(errorType) {
            RequestError.NO_NETWORK -> {
                // Without network, the failed task stays queued until the worker sends it once the
                // network is back. Listeners of every other queued task also get the error.
                createWorkerTask()
                if (networkTasks.size > 1) {
                    for (i in 1 until networkTasks.size) {
                        val task = networkTasks[i]
                        requestListeners[task.identifier]?.onErrorResponse(httpStatusCode, errorType, message)
                    }
                }
            }
            // A 401 on an ordinary request starts a token refresh and leaves the failed task
            // queued. A 401 on the auth request itself drops the head task and sends the error to
            // the listeners of every remaining task.
            RequestError.UNAUTHENTICATED -> if (identifier != "drivekit-auth") {
                addRefreshTokenRequest()
            } else {
                if (networkTasks.isNotEmpty()) {
                    synchronized(mutex) {
                        networkTasks.removeFirstOrNull()
                        saveNetworkTasks()
                        for (task in networkTasks) {
                            requestListeners[task.identifier]?.onErrorResponse(httpStatusCode, errorType, message)
                        }
                    }
                }
            }
            else -> {
                // Any other error drops the task that failed and moves on to the next one.
                if (networkTasks.isNotEmpty()) {
                    synchronized(mutex) {
                        networkTasks.remove(currentTask)
                        saveNetworkTasks()
                    }
                    sendNetworkTask()
                }
            }
        }
    }

    override fun onResponse(identifier: String, response: String) {
        synchronized(mutex) {
            // The flag is cleared before anything else, so the sendNetworkTask call at the end can
            // dispatch the next task.
            networkTaskRunning = false
            currentRequest = null
        }

        DriveKitLog.i("DriveKit Core", "Response received for network task with identifier $identifier")

        // Removes and saves the task that just answered before the listener is notified.
        if (networkTasks.isNotEmpty()) {
            synchronized(mutex) {
                networkTasks.remove(currentTask)
                saveNetworkTasks()
            }
        }

        // The raw body goes to the listener's convertToType; with no listener registered, the
        // response is dropped.
        requestListeners[identifier]?.convertToType(response)

        sendNetworkTask()
    }

     /**
      * Replaces any listener already registered under the same identifier.
      */
     fun registerRequestListener(identifier: String, requestListener: RequestListener) {
        requestListeners[identifier] = requestListener
     }

    /**
     * Drops every queued task with this identifier and saves the queue; a request that has already
     * been sent is not cancelled.
     */
    fun removeNetworkTask(identifier: String) {
        synchronized(mutex) {
            networkTasks.removeAll { it.identifier == identifier }
            saveNetworkTasks()
        }
    }

    /**
     * Cancels the in-flight request, empties the in-memory queue and clears the running flag, so
     * the next addRequest can send at once.
     */
    internal fun reset() {
        synchronized(mutex) {
            currentRequest?.cancel()
            networkTasks.clear()
            networkTaskRunning = false
        }
    }

    /**
     * Sends the head of the queue, first adding the token header if the task needs auth. Without a
     * token, a login is requested and the head waits. An empty queue only clears the running flag.
     */
    fun sendNetworkTask() {
        if (networkTasks.isNotEmpty()) {
            val task = networkTasks[0]
            if (task.needAuth) {
                if (addToken(task.headers)) {
                    sendTask(task)
                }
            } else {
                sendTask(task)
            }
        } else {
            synchronized(mutex) {
                networkTaskRunning = false
            }
        }
    }

    fun unregisterRequestListener(identifier: String) {
        requestListeners.remove(identifier)
    }
}
