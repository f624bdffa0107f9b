/*
 * Holds the session's recording settings with defaults: a 512,000 bit/s video bitrate (500 × 1024),
 * 15 frames a second, 300 seconds to record in all and chunks of at most 120 seconds. The start-session
 * reply's "request" object replaces them.
 */
package app.metrics;

public final class RecordingSettings {
    public int bitrate = 500 * 1024;
    public int framerate = 15;
    public int seconds = 300;
    public int chunkTime = 120;
}
