/*
 * Holds tunable upload limits with defaults: a 512,000-byte payload cap (500 × 1024), batches of
 * 15, a 300-second flush interval and a 120-second session timeout.
 */
package app.metrics;

public final class UploadLimits {
    public int maxPayloadBytes = 500 * 1024;
    public int batchSize = 15;
    public int flushIntervalSeconds = 300;
    public int sessionTimeoutSeconds = 120;
}
