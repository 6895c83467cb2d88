/*
 * Sends a byte array as an OkHttp request body in chunks, reporting progress to a listener after
 * each chunk.
 */
package com.lorvirix.cortex.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {

    public static final int SEGMENT_SIZE = 2048;
    public final MediaType mediaType;
    public final byte[] data;
    public final ProgressListener progressListener;

    public ProgressRequestBody(byte[] data, MediaType mediaType, ProgressListener progressListener) {
        this.data = data;
        this.mediaType = mediaType;
        this.progressListener = progressListener;
    }

    @Override
    public long contentLength() {
        return data.length;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(new ByteArrayInputStream(data));
            long total = 0;
            long read;
            // Reads at most SEGMENT_SIZE bytes straight into the sink's buffer and flushes each
            // chunk before reporting, so progress follows bytes handed on; for 5000 bytes, reads
            // of 2048 give totals 2048, 4096 and 5000, with done true only on the last.
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                total += read;
                sink.flush();
                progressListener.update(total, data.length, total == data.length);
            }
        } catch (IOException e) {
            // The IOException is rethrown, so the caller is told that the write failed.
            throw e;
        } finally {
            // Runs on success and on failure, so the source is closed either way.
            Util.closeQuietly(source);
        }
    }
}
