package com.vallatra.m3ustream

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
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
    @Volatile private var isRunning = false
    // Each start() takes the next number. A worker whose number is no longer current stops and
    // leaves the flag and the newer recording's file alone.
    @Volatile private var session = 0
    private var call: Call? = null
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
        val mySession = ++session
        val myCall = client?.newCall(request)
        call = myCall
        Thread {
            var resp: Response? = null
            var out: FileOutputStream? = null
            try {
                resp = myCall?.execute()
                if (resp?.isSuccessful != true) {
                    Log.e(TAG, "StreamRecorder HTTP error: ${resp?.code}")
                    if (session == mySession) isRunning = false
                    return@Thread
                }

                val responseBody = resp.body
                if (responseBody == null) {
                    Log.e(TAG, "StreamRecorder: response body is null")
                    if (session == mySession) isRunning = false
                    return@Thread
                }

                // The file is opened only after a successful response with a body, so an HTTP
                // error leaves the target file untouched. Opening it truncates any earlier
                // contents.
                out = FileOutputStream(outputFile)
                outputStream = out
                val source = responseBody.source()
                val buffer = Buffer()
                var totalBytes = 0L

                // The flag is checked between reads; stop() also cancels the call, which ends a
                // read that is waiting. Each pass moves at most 8192 bytes, and -1 means the stream
                // ended.
                while (isRunning && session == mySession && source.read(buffer, 8192) != -1L) {
                    // Draining the buffer each pass keeps it from growing across iterations.
                    val bytes = buffer.readByteArray()
                    out.write(bytes)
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
                    out?.flush()
                    out?.close()
                } catch (_: Exception) {}
                resp?.close()
                // Clearing the flag here also makes isRecording() false when the stream ends on
                // its own.
                if (session == mySession) isRunning = false
            }
        }.start()

        return true
    }

    /** Stop the current recording */
    fun stop(): File? {
        if (!isRunning) return recordingFile
        isRunning = false
        call?.cancel()

        // Close the output stream after a brief delay to let data flush
        val out = outputStream
        Thread {
            try {
                // The pause lets an in-flight write finish before closing. The worker's finally
                // block closes the same stream as well.
                Thread.sleep(200)
                out?.flush()
                out?.close()
            } catch (_: Exception) {}
        }.start()

        return recordingFile
    }

    fun isRecording() = isRunning

    companion object {
        private const val TAG = "StreamRecorder"
    }
}
