package com.cyvazo.sdk.smartlook.network

import com.cyvazo.sdk.smartlook.di.business.DIBusiness
import com.cyvazo.sdk.smartlook.network.model.CheckResponse
import com.cyvazo.sdk.smartlook.network.model.EventsRequest
import com.cyvazo.sdk.smartlook.util.FileUtils
import com.cyvazo.sdk.smartlook.util.Logger
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the SDK's server, one request at a time on a background thread.
 */
class UploadApiHandler {

    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Asks the check endpoint about apiKey and hands the parsed reply to onChecked; a failed
     * request or an unreadable reply is only logged.
     */
    fun check(serverUrl: String, apiKey: String, onChecked: (CheckResponse) -> Unit) {
        executor.execute {
            try {
                val reply = request("$serverUrl/check?apiKey=${encode(apiKey)}", null)
                onChecked(CheckResponse.fromJson(JSONObject(reply)))
            } catch (e: Exception) {
                Logger.logException(-1, TAG, e)
            }
        }
    }

    /**
     * Posts the events to the analytics writerHost; only after a 2xx reply are the given files
     * deleted, so after a failure a later flush() sends them.
     */
    fun uploadEvents(
        fileToDelete: File?,
        eventFilesToDelete: Array<File>?,
        eventsRequest: EventsRequest,
        isFinalFlush: Boolean,
        recordIndex: String
    ) {
        val sessionHandler = DIBusiness.sessionHandler()
        val url = "${sessionHandler.checkResponse?.analytics?.writerHost}/events?session=" +
            "${encode(sessionHandler.getSessionName())}&record=${encode(recordIndex)}&final=$isFinalFlush"
        val events = JSONArray(eventsRequest.events.map { it.toJson() }).toString()
        executor.execute {
            try {
                request(url, events)
                fileToDelete?.let { FileUtils.delete(it) }
                eventFilesToDelete?.forEach { FileUtils.delete(it) }
            } catch (e: Exception) {
                Logger.logException(-1, TAG, e)
            }
        }
    }

    private fun request(url: String, body: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode} from $url")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    companion object {
        private val TAG = UploadApiHandler::class.java.simpleName
    }
}
