package com.dalvevan.telecardian.client.controllers.cardiolyse

import android.content.Context
import com.dalvevan.telecardian.client.utils.Cancelable
import com.dalvevan.utils.ProgressCallback2
import io.ktor.client.HttpClient
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.jvm.nio.copyTo
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// Loads an ECG from file to Cardiolyse server.
class CardiolyseApi(
    private val context: Context,
    private val callback: ProgressCallback2?,
    private val scope: CoroutineScope
) : Cancelable {

    private var client: HttpClient? = null
    private var cancelled = false

    companion object {
        private val TAG = CardiolyseApi::class.java.simpleName
        /**
         * Extra server fields are ignored instead of failing the parse.
         */
        private val json by lazy { Json { ignoreUnknownKeys = true } }
    }

    @Serializable
    data class UploadResponses(
        val data: UploadData,
        val message: String = ""
    )

    // stream file contents without loading whole file in memory
    inner class StreamContent(private val file: File) : OutgoingContent.WriteChannelContent() {
        /**
         * Length is read once, so contentLength stays fixed even if the file changes later.
         */
        private val length = file.length()
        override val contentLength: Long get() = length
        override val contentType: ContentType = ContentType.Application.OctetStream

        override suspend fun writeTo(channel: ByteWriteChannel) {
            val inputStream = FileInputStream(file).channel
            if (checkCancelled()) return
            // Each call copies at most 1024 bytes, so progress is reported about once per KiB.
            var outLen = inputStream.copyTo(channel, 1024L)
            var total = 0L
            while (true) {
                total += outLen
                // 7: upload progress status
                callback?.report(
                    7,
                    ((total * 100) / contentLength).toInt(),
                    null
                )
                // Stop only after reporting, so the last zero-length copy at end of file still
                // sends a final status.
                if (outLen <= 0) break
                if (checkCancelled()) return
                outLen = inputStream.copyTo(channel, 1024L)
            }
        }
    }
}
