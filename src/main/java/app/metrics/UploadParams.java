/*
 * The identifiers of one uploaded chunk, for the upload worker's success and failure reports.
 */
package app.metrics;

public final class UploadParams {
    public final String developerKey;
    public final String projectKey;
    public final String sessionId;
    public final String deviceId;
    public final String videoId;
    public final boolean finalUpload;

    public UploadParams(String developerKey, String projectKey, String sessionId, String deviceId, String videoId, boolean finalUpload) {
        this.developerKey = developerKey;
        this.projectKey = projectKey;
        this.sessionId = sessionId;
        this.deviceId = deviceId;
        this.videoId = videoId;
        this.finalUpload = finalUpload;
    }
}
