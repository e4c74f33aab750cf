package com.vallatra.m3ustream

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

/**
 * Records a stream by downloading its raw bytes over HTTP into a file
 * until the stream ends or recording is stopped.
 */
class StreamRecorder(private val context: Context) {

    private var client: OkHttpClient? = null
    private var isRunning = false
    private var outputStream: FileOutputStream? = null
    private var recordingFile: File? = null

    /** Start recording a stream URL to the target file */
    fun start(url: String, outputFile: File): Boolean {
        // A second start while recording is refused with false, and the earlier recording keeps
        // going.
        if (isRunning) return false
        recordingFile = outputFile

        // A read timeout of zero disables it, so a live stream that pauses between chunks does not
        // end the recording. Only the 30-second connect limit applies.
        client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .build()

        val request = Request.Builder()
            .url(url)
            .build()

        isRunning = true
        Thread {
            var resp: Response? = null
            try {
                resp = client?.newCall(request)?.execute()
                if (resp?.isSuccessful != true) {
                    Log.e(TAG, "StreamRecorder HTTP error: ${resp?.code}")
                    isRunning = false
                    return@Thread
                }

                val responseBody = resp.body
                if (responseBody == null) {
                    Log.e(TAG, "StreamRecorder: response body is null")
                    isRunning = false
                    return@Thread
                }

                // The file is opened only after a successful response with a body, so an HTTP
                // error leaves the target file untouched. Opening it truncates any earlier
                // contents.
                outputStream = FileOutputStream(outputFile)
                val source = responseBody.source()
                val buffer = Buffer()
                var totalBytes = 0L

                // The flag is checked only between reads, so a stop takes effect once the current
                // read returns. Each pass moves at most 8192 bytes, and -1 means the stream ended.
                while (isRunning && source.read(buffer, 8192) != -1L) {
                    // Draining the buffer each pass keeps it from growing across iterations.
                    val bytes = buffer.readByteArray()
                    outputStream?.write(bytes)
                    totalBytes += bytes.size
                }

                Log.d(TAG, "StreamRecorder stopped. Total bytes: $totalBytes")

            } catch (e: IOException) {
                // Expected when stream is stopped
                if (isRunning) {
                    Log.e(TAG, "StreamRecorder IO error", e)
                }
            } catch (e: Exception) {
                Log.e(TAG, "StreamRecorder error", e)
            } finally {
                try {
                    outputStream?.flush()
                    outputStream?.close()
                } catch (_: Exception) {}
                resp?.close()
                // Clearing the flag here also makes isRecording() false when the stream ends on
                // its own.
                isRunning = false
            }
        }.start()

        return true
    }

    /** Stop the current recording */
    fun stop(): File? {
        if (!isRunning) return recordingFile
        isRunning = false

        // Close the output stream after a brief delay to let data flush
        Thread {
            try {
                // The pause lets an in-flight write finish before closing. The worker's finally
                // block closes the same stream as well.
                Thread.sleep(200)
                outputStream?.flush()
                outputStream?.close()
            } catch (_: Exception) {}
        }.start()

        return recordingFile
    }

    fun isRecording() = isRunning

    companion object {
        private const val TAG = "StreamRecorder"
    }
}
