/*
 * Streams a file or an input stream into an OkHttp request body in chunks of up to bufferSize
 * bytes, and reports the running byte count to an optional listener after each chunk. The length
 * given by contentLength() comes from the file size or from the length the caller passes in. The
 * listener's done flag is true only when the running count equals that length. Each call to
 * writeTo starts counting from zero again.
 */
package com.bralefen.net.body;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {
    private long bytesWritten;
    private int bufferSize = 1024;
    private MediaType contentType = null;
    private long length = 0;
    private File file = null;
    private InputStream inputStream = null;
    private ProgressListener listener = null;

    public interface ProgressListener {
        void onProgress(long bytesWritten, long contentLength, boolean done);
    }

    public ProgressRequestBody(MediaType contentType, File file, ProgressListener listener) {
        this.contentType = contentType;
        this.file = file;
        if (file != null) {
            // The length is read once, at construction; a null file leaves it at 0.
            this.length = file.length();
        }
        this.listener = listener;
    }

    public ProgressRequestBody(MediaType contentType, InputStream inputStream, long length, ProgressListener listener) {
        this.contentType = contentType;
        this.inputStream = inputStream;
        this.listener = listener;
        // The length the caller gives is reported as-is and is what done is compared with; e.g.
        // length 3000 read in 1024-byte chunks reports 1024, 2048 and then 3000, with done true
        // only on the last.
        this.length = length;
    }

    @Override
    public long contentLength() {
        return this.length;
    }

    @Override
    public MediaType contentType() {
        return this.contentType;
    }

    @Override
    public void writeTo(BufferedSink bufferedSink) throws IOException {
        Source source = null;
        try {
            this.bytesWritten = 0L;
            // If both a file and a stream are set, the stream is used because it is checked
            // second; a missing file with no stream writes nothing.
            if (this.file != null && this.file.exists()) {
                source = Okio.source(this.file);
            }
            if (this.inputStream != null) {
                source = Okio.source(this.inputStream);
            }
            if (source != null) {
                Buffer bufferedSource = new Buffer();
                while (true) {
                    // Reads up to bufferSize bytes into the buffer, or returns -1 at end of input.
                    long readCount = source.read(bufferedSource, this.bufferSize);
                    if (readCount == -1) {
                        break;
                    }
                    // Moves exactly readCount bytes out, leaving the buffer empty for the next
                    // read.
                    bufferedSink.write(bufferedSource, readCount);
                    if (this.listener != null) {
                        // The count only advances when there is a listener to report to.
                        this.bytesWritten = readCount + this.bytesWritten;
                        this.listener.onProgress(this.bytesWritten, contentLength(), this.bytesWritten == contentLength());
                    }
                }
            }
        } finally {
            // Closing the Okio source also closes the file or stream it wraps.
            if (source != null) {
                source.close();
            }
        }
    }
}
