/*
 * Runs a one-off AAC encode of silence to obtain one real encoded frame and, when reported in
 * time, the encoder's output format. It configures a mono 44100 Hz encoder, then queues 2048 zero
 * bytes and an empty end-of-stream buffer. It polls the output until the first frame that is not
 * codec config and is larger than 2 bytes and copies that frame out; it gives null when the end of
 * stream or the 100th poll comes first. The codec is released on every path.
 */
package app.metrics;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class AudioEncodeProbe {
    public static EncodedAudio encodeTestFrame() throws IOException {
        int sampleRate = 44100;
        int channelCount = 1;
        MediaFormat inputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        inputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        inputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        inputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        try {
            codec.configure(inputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // Feed one buffer of silence, then signal end of stream
            byte[] silence = new byte[2048];
            // Waits up to 10000 microseconds; if no input buffer is free, this buffer is skipped
            // rather than retried.
            int inputIndex = codec.dequeueInputBuffer(10000L);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                inputBuffer.clear();
                inputBuffer.put(silence);
                codec.queueInputBuffer(inputIndex, 0, silence.length, 0L, 0);
            }

            inputIndex = codec.dequeueInputBuffer(10000L);
            if (inputIndex >= 0) {
                codec.getInputBuffer(inputIndex);
                codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }

            MediaFormat outputFormat = null;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // The loop ends by returning a qualifying frame, or with none at the end of stream or
            // after 100 polls; any other index simply polls again.
            int polls = 0;
            do {
                int outputIndex = codec.dequeueOutputBuffer(info, 10000L);
                MetricsUtils.logDebug("Dequeued output, size=" + info.size + ", flags=" + info.flags);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Stays null unless this index arrives before the frame that is returned.
                    outputFormat = codec.getOutputFormat();
                    MetricsUtils.logDebug("Successfully returned output format");
                } else if (outputIndex >= 0) {
                    ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                    // Skip codec config buffers and keep the first real encoded frame
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 2) {
                        // Restrict reads to the valid bytes, copy them into a new heap buffer and flip
                        // it so it reads from 0 to size; the copy comes before release because the
                        // codec reuses its buffer.
                        outputBuffer.position(info.offset);
                        outputBuffer.limit(info.offset + info.size);
                        ByteBuffer encoded = ByteBuffer.allocate(info.size);
                        encoded.put(outputBuffer);
                        encoded.flip();
                        codec.releaseOutputBuffer(outputIndex, false);
                        codec.stop();
                        return new EncodedAudio(encoded, info.size, info.flags, outputFormat);
                    }

                    // Rejected buffers go back to the codec so it can keep producing output.
                    codec.releaseOutputBuffer(outputIndex, false);
                }
            } while ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 && ++polls < 100);
        } finally {
            codec.release();
        }
        return null;
    }
}
