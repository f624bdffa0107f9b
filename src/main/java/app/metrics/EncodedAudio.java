/*
 * Holds one encoded buffer with its valid byte count, its codec buffer flags and an output format
 * that may be null.
 */
package app.metrics;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

public final class EncodedAudio {
    public final ByteBuffer data;
    public final int flags;
    public final MediaFormat format;
    public final int size;

    public EncodedAudio(ByteBuffer data, int size, int flags, MediaFormat format) {
        this.data = data;
        this.size = size;
        this.flags = flags;
        this.format = format;
    }
}
