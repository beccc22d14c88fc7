/*
 * Wraps an OkHttp response body so that each read through its source reports cumulative bytes to a
 * ProgressListener. source() lazily builds one buffered source over a counting ForwardingSource.
 * Every read, including the final exhausted one, calls update with the running total, the wrapped
 * body's length and whether the end was reached.
 */
package com.oblenix.terminal_base.utils.networkutils

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

/**
 * 响应体，可跟踪下载进度
 */
class ProgressResponseBody(val responseBody: ResponseBody?, val progressListener: ProgressListener) : ResponseBody() {
    private lateinit var bufferedSource: BufferedSource

    override fun contentLength(): Long {
        return responseBody!!.contentLength()
    }

    override fun contentType(): MediaType? {
        return responseBody?.contentType()
    }

    override fun source(): BufferedSource {
        // Built once, so repeated source() calls share one stream and one running total.
        if (!this::bufferedSource.isInitialized) {
            bufferedSource = Okio.buffer(source(responseBody!!.source()))
        }
        return bufferedSource
    }

    private fun source(source: Source): Source {
        return object : ForwardingSource(source) {
            var totalBytesRead = 0L;

            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount);
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0;
                // For a 1000-byte body read as 512, then 488, then -1, the updates are
                // (512,1000,false), (1000,1000,false) and (1000,1000,true).
                progressListener.update(totalBytesRead, responseBody!!.contentLength(), bytesRead == -1L);
                return bytesRead;
            }
        }
    }


    /**
     * 获得下载进度
     */
    interface ProgressListener {//更新下载进度
        /**
         * @param bytesRead     - 已下载的字节数
         * @param contentLength - 文件总共大小
         * @param done          - 是否下载完毕
         */
        fun update(bytesRead: Long, contentLength: Long, done: Boolean)
    }
}
