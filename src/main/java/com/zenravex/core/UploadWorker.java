/*
 * Runs as a WorkManager job that sends a finished recording to the servers in a fixed order: a
 * pending-upload confirmation, then the subtitle file, then the video file, then the metadata
 * JSON. It does this only when a Wi-Fi or cellular network is active and the recording is still
 * inside its one-day window. Every input comes from the job's input data, where a missing key
 * reads as null, or as 0 and true for the Timestamp and FinalUpload defaults. Only the video step
 * reports success or failure through MetricsApi; the other steps just log. Each step runs no matter
 * how the earlier ones ended.
 */
package com.zenravex.core;

import app.metrics.ErrorLogger;
import app.metrics.JsonUtil;
import app.metrics.MetricsApi;
import app.metrics.MetricsUtils;
import app.metrics.StringBuilders;
import app.metrics.UploadParams;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Calendar;
import java.util.Date;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * This WorkManager job uploads video recordings to our servers.
 */

public class UploadWorker extends Worker {
    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Returns retry only when no Wi-Fi or cellular transport is found, so WorkManager runs the job
     * again later. Every other path returns success, so the job is not rerun, and that includes
     * failed requests, missing files and an expired window. Each request uses execute(), so the
     * calls block the worker thread one after another.
     */
    @NonNull
    @Override
    public final Result doWork() {

        // Stays false unless the active network reports a Wi-Fi or cellular transport, so an
        // active network with neither, such as ethernet, leads to a retry. Having a transport does
        // not prove the servers are reachable, so the requests below can still fail.
        boolean networkConnected = false;
        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            Network activeNet = cm.getActiveNetwork();
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNet);
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    networkConnected = true;
                }
            }
        }

        if (networkConnected) {
            MetricsUtils.logDebug("UploadWorker.doWork with Internet available!");

            // A missing Timestamp reads as 0, the epoch, so its limit is long past and the job
            // reports the upload as failed instead of trying it.
            long readTimeStamp = getInputData().getLong("Timestamp", 0);
            // Check if timestamp is less than 1 day ago (that's our max allowed time for uploads)
            Calendar timeLimit = Calendar.getInstance();
            timeLimit.setTime(new Date(readTimeStamp));
            // The limit is the same wall-clock time one calendar day after the recording
            // timestamp. A recording stamped at 10:00 can upload until just before 10:00 the next
            // day, and a run at 10:01 goes to the expiry branch.
            timeLimit.add(Calendar.DATE, 1);
            Calendar timeNow = Calendar.getInstance();
            timeNow.setTime(new Date());

            // Create UploadParams for logging upload result
            String developerKey = getInputData().getString("DeveloperKey");
            String projectKey = getInputData().getString("ProjectKey");
            String sessionId = getInputData().getString("SessionId");
            String deviceId = getInputData().getString("DeviceId");
            // Built before the time check so the expiry branch and the video step both report
            // against the same identifiers.
            UploadParams uploadParams = new UploadParams(
                    developerKey,
                    projectKey,
                    sessionId,
                    deviceId,
                    getInputData().getString("videoId"),
                    getInputData().getBoolean("FinalUpload", true));

            if (timeNow.before(timeLimit)) {

                // Tell our servers that we have finished recording (and are now uploading the file)
                MetricsUtils.logDebug("Confirming recording complete, pending upload...");
                // The nested calls build the object from the inside out: the innermost call opens
                // it with the developer pair, and project, device and session are added in turn
                // before the closing brace. Session is the only pair that passes false.
                RequestBody confirmBody = RequestBody.create(JsonUtil.appendJsonPair("session", sessionId, false,
                        StringBuilders.startBuilder(JsonUtil.appendJsonPair("device", deviceId, true,
                        StringBuilders.startBuilder(JsonUtil.appendJsonPair("project", projectKey, true,
                        StringBuilders.startBuilder("{".concat(MetricsApi.jsonField("developer", developerKey, true))))))))
                        + "}", MetricsApi.mediaType);
                // The developer key is put in front of the poll domain, so it becomes part of the
                // host name.
                Request confirmRequest = new Request.Builder()
                        .url("https://" + developerKey + "poll.uploads.example/device/session/pendingFiles")
                        .post(confirmBody)
                        .build();
                // A failed or unsuccessful confirmation is only logged, and the subtitle and video
                // uploads still go ahead; try-with-resources closes the response.
                try (Response response = MetricsApi.httpClient.newCall(confirmRequest).execute()) {
                    if (response.isSuccessful()) {
                        MetricsUtils.logDebug("Confirmed complete, pending upload.");
                    }
                    else {
                        Log.e("ZenraVex.Core", "ConfirmedComplete request failed! Response = " + response);
                    }
                }
                catch (Exception e) {
                    ErrorLogger.logException(e, new StringBuilder("ConfirmedComplete request failed! "), "ZenraVex.Core");
                }

                // Upload Subtitles
                String subtitlePath = getInputData().getString("vttPath");
                MetricsUtils.logDebug("Uploading subtitles...");

                // A missing subtitle path or file is logged as an error but, unlike the video, is
                // not reported as an upload failure.
                if (subtitlePath != null && !subtitlePath.isEmpty()) {
                    File file = new File(subtitlePath);
                    if (file.exists() && file.isFile()) {
                        MetricsUtils.logDebug("Beginning upload of subtitles file: " + subtitlePath);

                        // The form part is named video here too. Its file name is the path from
                        // the last slash onward, slash included, so /data/x/a.vtt is sent as
                        // /a.vtt.
                        RequestBody uploadBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("video", subtitlePath.substring(subtitlePath.lastIndexOf("/")), RequestBody.create(file, MetricsApi.vttType))
                                .build();
                        Request request = new Request.Builder()
                                .url("https://" + uploadParams.developerKey + "sync.uploads.example/upload")
                                .addHeader("X-API-KEY", "YOUR_SYNC_API_KEY")
                                .post(uploadBody)
                                .build();
                        try (Response response = MetricsApi.httpClient.newCall(request).execute()) {
                            if (response.isSuccessful()) {
                                MetricsUtils.logDebug("Uploaded subtitles!");
                            }
                            else {
                                Log.e("ZenraVex.Core", "UploadSubtitles request failed! Response = " + response);
                            }
                        }
                        catch (Exception e) {
                            ErrorLogger.logException(e, new StringBuilder("UploadSubtitles request failed! "), "ZenraVex.Core");
                        }

                        // Cleanup file
                        try {
                            // The local file is deleted whether or not the upload succeeded, and
                            // the job then returns success, so a failed subtitle upload is never
                            // sent again from this file.
                            File localVtt = new File(subtitlePath);
                            if (localVtt.exists() && localVtt.isFile()) {
                                boolean deletedFile = localVtt.delete();
                                MetricsUtils.logDebug("Uploaded subtitles file deleted = " + deletedFile);
                            }
                            else {
                                MetricsUtils.logDebug("Could not delete cached subtitles file! File does not exist or is not a file!");
                            }
                        }
                        catch (Exception e) {
                            ErrorLogger.logException(e, new StringBuilder("Could not delete cached subtitles file! "), "ZenraVex.Core");
                        }
                    }
                    else {
                        Log.e("ZenraVex.Core", "Cannot upload subtitles, file does not exist!");
                    }
                }
                else {
                    Log.e("ZenraVex.Core", "Cannot upload subtitles, filePath is empty!");
                }

                // Upload video file
                String filePath = getInputData().getString("filePath");
                MetricsUtils.logDebug("Beginning to Upload Recording...");
                if (filePath != null && !filePath.isEmpty()) {
                    File file = new File(filePath);
                    if (file.exists() && file.isFile()) {
                        // Size is logged in whole kilobytes using integer division, so a
                        // 1,536,000-byte file shows as 1500kb.
                        MetricsUtils.logDebug("Beginning upload of video file. Info:\nPath = " + filePath
                                + "\nSize = " + (file.length() / 1024) + "kb");

                        // Upload the file
                        RequestBody uploadBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("video", filePath.substring(filePath.lastIndexOf("/")), RequestBody.create(file, MetricsApi.videoType))
                                .build();
                        Request request = new Request.Builder()
                                .url("https://" + uploadParams.developerKey + "sync.uploads.example/upload")
                                .addHeader("X-API-KEY", "YOUR_SYNC_API_KEY")
                                .post(uploadBody)
                                .build();
                        // Only this request calls reportUploadSuccess or reportUploadFailure. An
                        // unsuccessful response reports its status code, and a thrown exception
                        // reports its message.
                        try (Response response = MetricsApi.httpClient.newCall(request).execute()) {
                            if (response.isSuccessful()) {
                                MetricsUtils.logDebug("Uploaded video!");
                                MetricsApi.reportUploadSuccess(uploadParams);
                            }
                            else {
                                Log.e("ZenraVex.Core", "UploadVideo request failed! Response = " + response);
                                MetricsApi.reportUploadFailure(uploadParams, "UploadRecording - Request failed! Code: " + response.code());
                            }
                        }
                        catch (Exception e) {
                            Log.e("ZenraVex.Core", "UploadVideo request failed! " + MetricsUtils.describeException(e));
                            MetricsApi.reportUploadFailure(uploadParams, "UploadRecording - Request failed! Message: " + e.getMessage());
                        }

                        // Cleanup file
                        try {
                            // As with subtitles, the video is deleted even after a failed upload,
                            // and the failure report is the only record that remains.
                            File localVid = new File(filePath);
                            if (localVid.exists() && localVid.isFile()) {
                                boolean deletedFile = localVid.delete();
                                MetricsUtils.logDebug("Uploaded video file deleted = " + deletedFile);
                            }
                            else {
                                MetricsUtils.logDebug("Could not delete cached video file! File does not exist or is not a file!");
                            }
                        }
                        catch (Exception e) {
                            ErrorLogger.logException(e, new StringBuilder("Could not delete cached video file! "), "ZenraVex.Core");
                        }
                    }
                    else {
                        MetricsUtils.logDebug("Cannot upload video, file does not exist!");
                        // A missing video file or an empty path is reported as a failure, which
                        // the subtitle step does not do.
                        MetricsApi.reportUploadFailure(uploadParams, "UploadRecording - File does not exist!");
                    }
                }
                else {
                    Log.e("ZenraVex.Core", "Cannot upload video, filePath is empty!");
                    MetricsApi.reportUploadFailure(uploadParams, "UploadRecording - FilePath is empty!");
                }


                // Grab and upload metadata
                String metaDataPath = getInputData().getString("metaData");
                MetricsUtils.logDebug("Beginning to Upload Meta Data...");
                // The metadata step runs after the video step whatever its outcome; a missing path
                // counts as a missing file.
                File metaFile = metaDataPath == null ? null : new File(metaDataPath);
                if (metaFile != null && metaFile.exists() && metaFile.isFile()) {
                    // Metadata exists, begin uploading file

                    // Construct metadata body
                    StringBuilder jsonBody = StringBuilders.startBuilder("{".concat(MetricsApi.jsonField("developer", uploadParams.developerKey, true)));
                    jsonBody = StringBuilders.startBuilder(JsonUtil.appendJsonPair("project", uploadParams.projectKey, true, jsonBody));
                    jsonBody = StringBuilders.startBuilder(JsonUtil.appendJsonPair("device", uploadParams.deviceId, true, jsonBody));
                    jsonBody = StringBuilders.startBuilder(JsonUtil.appendJsonPair("session", uploadParams.sessionId, true, jsonBody));
                    // All five pairs pass true, like the non-final pairs of the confirmation body,
                    // because the data pair still follows them.
                    String bodyPrefix = JsonUtil.appendJsonPair("vid", uploadParams.videoId, true, jsonBody);

                    // Read data from file
                    String rawData = null;
                    // Lines are joined with no separator, so the file's newlines are dropped, and
                    // the joined text is inserted unchanged as the JSON value of data.
                    try (FileReader reader = new FileReader(metaFile);
                         BufferedReader br = new BufferedReader(reader)) {

                        StringBuilder sb = new StringBuilder();

                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        rawData = sb.toString();
                    }
                    catch (Exception e) {
                        ErrorLogger.logException(e, new StringBuilder("Could not read a string from MetaData file! "), "ZenraVex.Core");
                    }
                    // A read failure is logged and leaves rawData null, so an unreadable file and
                    // an empty file both send data as an empty object.
                    String metaDataBody;
                    if (rawData != null && !rawData.isEmpty()) {
                        metaDataBody = bodyPrefix + "\"data\":" + rawData;
                    }
                    else {
                        metaDataBody = bodyPrefix + "\"data\": {}";
                    }

                    // Closes the object opened by the developer pair in the prefix.
                    metaDataBody = metaDataBody + "}"; // End metadata body

                    MetricsUtils.logDebug("UploadMetaData body =\n" + metaDataBody);

                    RequestBody metadataBody = RequestBody.create(metaDataBody, MetricsApi.mediaType);
                    Request request = new Request.Builder()
                            .url("https://" + uploadParams.developerKey + "poll.uploads.example/device/session/logMetrics")
                            .post(metadataBody)
                            .build();
                    // Metadata failures are only logged and do not change the job's success
                    // result.
                    try (Response response = MetricsApi.httpClient.newCall(request).execute()) {
                        if (response.isSuccessful()) {
                            MetricsUtils.logDebug("Uploaded MetaData successfully!");
                        }
                        else {
                            Log.e("ZenraVex.Core", "UploadMetaData request failed! Response = " + response);
                        }
                    }
                    catch (Exception e) {
                        ErrorLogger.logException(e, new StringBuilder("UploadMetaData request failed! "), "ZenraVex.Core");
                    }
                }
                else {
                    MetricsUtils.logDebug("Cannot upload MetaData, file does not exist!");
                }
            }
            else {
                // On expiry no request is sent and no local file is deleted, and the job still
                // returns success, so it is never retried.
                Log.e("ZenraVex.Core", "Cannot upload file! Too much time has passed since recording has ended");
                MetricsApi.reportUploadFailure(uploadParams, "UploadWorker - Too much time has passed!");
            }

            return Result.success();
        }
        else {
            MetricsUtils.logDebug("UploadWorker.doWork does not have internet!");
            return Result.retry();
        }
    }
}
