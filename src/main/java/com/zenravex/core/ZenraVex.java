/*
 * Starts a metrics session for the app and offers static event-logging calls. Create stores the
 * caller's settings in MetricsUtils and builds the singleton, whose create does its work only
 * once. With no network it simply marks creation finished. Otherwise it builds an IVRecorder, then
 * either registers the device when no ID is stored or starts a session for the stored ID, using
 * blocking HTTP calls. A successful reply's data object goes to MetricsUtils.startSession. Every
 * call copies the developer and project IDs into EventSender before the server calls, and the
 * device ID at its end; the LogEvent overloads and the consent form's extras read them there.
 */
package com.zenravex.core;

import app.metrics.ErrorLogger;
import app.metrics.EventParameter;
import app.metrics.EventSender;
import app.metrics.IVRecorder;
import app.metrics.MetricsApi;
import app.metrics.MetricsUtils;
import app.metrics.ParameterType;
import app.metrics.RecordingSettings;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ZenraVex {

    /**
     * Only the value 1 lets create do work. It becomes 2 on entry and 3 when finished, even after
     * a failed server call, so later Create calls only refresh EventSender's IDs.
     */
    public static int creationStatus = 1; // Pre-Init, Create, Finish
    /**
     * Set lazily by getInstance and never cleared, so one instance serves the whole process.
     */
    public static ZenraVex instance;

    /**
     * Replaced with a fresh RecordingSettings on every Create call, including repeat calls that skip
     * creation.
     */
    public static RecordingSettings recordingSettings;
    public static Date creationTime;
    public Activity activity;

    public IVRecorder recorder;

    public String sessionId;

    /**
     * The MetricsUtils fields are set before create runs because create and its helpers read them.
     * The server requests run synchronously on the caller's thread, which blocks until each reply
     * arrives or fails.
     */
    public static void Create(Activity activity, SurfaceView view, String developerId, String projectId, boolean showLogs, boolean consentRequired, String privacyPolicyUrl) {

        creationTime = Calendar.getInstance().getTime();
        MetricsUtils.logDebug("Creation started");

        MetricsUtils.activity = activity;
        MetricsUtils.debugLogging = showLogs;
        MetricsUtils.consentRequired = consentRequired;
        MetricsUtils.privacyPolicyUrl = privacyPolicyUrl;
        recordingSettings = new RecordingSettings();
        getInstance().create(activity, view, developerId, projectId);

    }

    private void create(Activity activity, SurfaceView view, String developerId, String projectId) {

        MetricsUtils.logDebug("Creation in progress");

        this.activity = activity;
        EventSender.developerKey = developerId;
        EventSender.projectId = projectId;
        if(creationStatus == 1)
        {
            creationStatus = 2;

            // An offline start jumps straight to stage 3 without building a recorder, so recorder
            // stays null for this instance.
            if(!MetricsUtils.isNetworkAvailable()){
                MetricsUtils.logDebug("No internet available! Short-circuiting to CreationStatus.Created and exiting.");
                creationStatus = 3;
            } else {

                recorder = new IVRecorder(activity, view, developerId, projectId);
                MetricsUtils.logDebug("Recorder Instance created.");


                String appVersion;
                try {
                    // The version lookup can throw, for example when package info is not found;
                    // any failure is reported as Unknown.
                    appVersion = getInstance().activity.getPackageManager().getPackageInfo(getInstance().activity.getPackageName(), 0).versionName;
                }
                catch(Exception e) {
                    appVersion = "Unknown";
                }

                ActivityManager actManager = (ActivityManager) getInstance().activity.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                actManager.getMemoryInfo(memInfo);
                // Integer division converts bytes to whole mebibytes, for example 3,221,225,472 /
                // 1,048,576 = 3072. Free storage is what the data partition has available.
                int totalRamMb = (int)(memInfo.totalMem / 1048576L);
                int storageFreeMb = (int)(new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes() / 1048576L);

                // An empty stored ID means the device was never registered, which selects the
                // register request. Otherwise the stored ID is used to start a session.
                String deviceId = MetricsUtils.getDeviceId();
                if(deviceId.isEmpty()) {
                    DisplayMetrics displayMetrics = getInstance().activity.getResources().getDisplayMetrics();
                    String screenResolution = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;

                    // Uses only the primary ABI, so a HARDWARE value hw with ABI arm64-v8a gives
                    // hw (arm64-v8a).
                    final String CPU_Identifier = Build.HARDWARE + " (" + Build.SUPPORTED_ABIS[0] + ")";

                    String GPU_Identifier = null;

                    // GL strings can only be read with a current EGL context. Each later source
                    // below is tried only while no value has been found yet.
                    if (EGL14.eglGetCurrentContext() != EGL14.EGL_NO_CONTEXT)
                        GPU_Identifier = GLES10.glGetString(GLES10.GL_VENDOR); // Requires EGL Context


                    if (GPU_Identifier == null)
                        GPU_Identifier = NativeGpuInfo.getVulkanGpuVendor(); // Requires Vulkan

                    // These kernel files exist only on some devices. readFirstLine returns null
                    // for a missing, empty or unreadable file, which moves on to the next source.
                    if (GPU_Identifier == null)
                        GPU_Identifier = readFirstLine("/sys/class/kgsl/kgsl-3d0/gpu_model");

                    if (GPU_Identifier == null)
                        GPU_Identifier = readFirstLine("/proc/gpuinfo");

                    if (GPU_Identifier == null)
                        GPU_Identifier = readFirstLine("/sys/class/kgsl/kgsl-3d0/gpu_pwrlevel");

                    if (GPU_Identifier == null)
                        GPU_Identifier = Build.HARDWARE; // If all else fails

                    String sim_countryISO = "";
                    String sim_operatorName = "";

                    // Country and carrier stay empty strings on devices without telephony or when
                    // a lookup throws.
                    if(this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        TelephonyManager telephonyManager = ((TelephonyManager)this.activity.getSystemService(Context.TELEPHONY_SERVICE));

                        try {
                            sim_countryISO = telephonyManager.getNetworkCountryIso();
                        } catch (Exception e) {
                            MetricsUtils.logDebug("Can't get Country ISO." + MetricsUtils.describeException(e));
                        }

                        try {
                            sim_operatorName = telephonyManager.getSimOperatorName();
                        } catch (Exception e) {
                            MetricsUtils.logDebug("Can't get Sim Operator Name." + MetricsUtils.describeException(e));
                        }
                    }

                    MetricsUtils.logDebug("Beginning to Register Device... SDK = " + sdkName);

                    // Only the final field passes false to jsonField, so keep that pattern when
                    // adding or reordering fields. timezone is the current UTC offset in
                    // milliseconds including daylight saving, for example 3,600,000 for one hour
                    // ahead.
                    RequestBody body = RequestBody.create(
                            "{" +
                            MetricsApi.jsonField("developer", developerId, true) +
                            MetricsApi.jsonField("project", projectId, true) +
                            MetricsApi.jsonField("country", sim_countryISO, true) +
                            MetricsApi.jsonField("osVersion", Build.VERSION.RELEASE, true) +
                            MetricsApi.jsonField("apiLevel", Build.VERSION.SDK_INT, true) +
                            MetricsApi.jsonField("platform", "ANDROID", true) +
                            MetricsApi.jsonField("ramMB", totalRamMb, true) +
                            MetricsApi.jsonField("screenResolution", screenResolution, true) +
                            MetricsApi.jsonField("cpu", CPU_Identifier, true) +
                            MetricsApi.jsonField("gpu", GPU_Identifier, true) +
                            MetricsApi.jsonField("manufacturer", Build.MANUFACTURER, true) +
                            MetricsApi.jsonField("model", Build.MODEL, true) +
                            MetricsApi.jsonField("carrier", sim_operatorName, true) +
                            MetricsApi.jsonField("appVersion", appVersion, true) +
                            MetricsApi.jsonField("sdk", sdkName , true) +
                            MetricsApi.jsonField("sdkVersion", "1.5.1", true) +
                            MetricsApi.jsonField("timezone", Calendar.getInstance().getTimeZone().getOffset(Calendar.getInstance().getTime().getTime()), true) +
                            MetricsApi.jsonField("storageFreeMB", storageFreeMb, false) +
                                    "}", MetricsApi.mediaType);


                    // The developer ID is put in front of the host name, so it must form a valid
                    // host label.
                    Request request = new Request.Builder().url("https://" + developerId + "poll.metrics.example/device/register").post(body).build();

                    // try-with-resources closes the response. Network, JSON and missing-key
                    // exceptions all land in the catch, and creation still reaches stage 3.
                    try (Response response = MetricsApi.httpClient.newCall(request).execute()) {

                        if (response.isSuccessful()) {

                            // The reply's data object holds either error, with code and message,
                            // or device, with an id. In the device case the whole data object is
                            // then passed to startSession.
                            JSONObject data = new JSONObject(response.body().string());
                            data = data.getJSONObject("data");

                            if (data.has("error")) {
                                data = data.getJSONObject("error");
                                Log.e("ZenraVex.Core", "Register failed! Code: " + data.getInt("code") + ". Message: " + data.getString("message"));
                            } else if (data.has("device")) {
                                JSONObject device = data.getJSONObject("device");

                                //store device id in preferences
                                deviceId = device.getString("id");
                                // Loads the activity's private preferences on first need so the
                                // new ID can be stored under AVClearViewDeviceId.
                                if (MetricsUtils.prefs == null) {
                                    MetricsUtils.prefs = MetricsUtils.activity.getPreferences(Context.MODE_PRIVATE);
                                }
                                SharedPreferences.Editor editor = MetricsUtils.prefs.edit();
                                editor.putString("AVClearViewDeviceId", deviceId);
                                editor.apply();

                                // Read back through getDeviceId so EventSender picks up the ID
                                // that was just stored.
                                EventSender.deviceId = MetricsUtils.getDeviceId();

                                MetricsUtils.startSession(data);

                            } else {
                                Log.e("ZenraVex.Core", "Init ERROR. No device data found!");
                            }
                        } else {
                            Log.e("ZenraVex.Core", "Init failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());
                        }

                    } catch (Exception err) {
                        ErrorLogger.logException(err, new StringBuilder("Init failed! Something went wrong contacting the server. "), "ZenraVex.Core");
                    }

                    // Stage 3 is set whatever the server replied, so registration is not retried
                    // again in this process.
                    creationStatus = 3;
                } else {
                    // Starting a session sends the stored device ID instead of the hardware
                    // details used for registration.
                    MetricsUtils.logDebug("Beginning to Start Session... SDK = " + sdkName);
                    RequestBody body = RequestBody.create("{" +
                            MetricsApi.jsonField("developer", developerId, true) +
                            MetricsApi.jsonField("project", projectId, true) +
                            MetricsApi.jsonField("device", deviceId, true) +
                            MetricsApi.jsonField("osVersion", Build.VERSION.RELEASE, true) +
                            MetricsApi.jsonField("apiLevel", Build.VERSION.SDK_INT, true) +
                            MetricsApi.jsonField("appVersion", appVersion, true) +
                            MetricsApi.jsonField("sdk", sdkName , true) +
                            MetricsApi.jsonField("sdkVersion", "1.5.1", true) +
                            MetricsApi.jsonField("timezone", Calendar.getInstance().getTimeZone().getOffset(Calendar.getInstance().getTime().getTime()), true) +
                            MetricsApi.jsonField("storageFreeMB", storageFreeMb, false) +
                                "}", MetricsApi.mediaType);
                    Request request = new Request.Builder()
                            .url("https://" + developerId + "poll.metrics.example/device/session/start")
                            .post(body)
                            .build();

                    try (Response response = MetricsApi.httpClient.newCall(request).execute()) {
                        if (response.isSuccessful()) {

                            // The body is read into a string once, because a response body can be
                            // consumed only once; that string is then both logged and parsed.
                            String serverSays = response.body().string();
                            MetricsUtils.logDebug("StartSession success. ReturnJSON =\n"+serverSays);
                            JSONObject data = new JSONObject(serverSays);
                            data = data.getJSONObject("data");

                            if (data.has("error")) {
                                MetricsUtils.logDebug("Error");
                                data = data.getJSONObject("error");
                                Log.e("ZenraVex.Core", "StartSession failed! Code: " + data.getInt("code") + ". Message: " + data.getString("message"));
                            } else {
                                MetricsUtils.logDebug("StartSession success. Loading session data.");
                                MetricsUtils.startSession(data);


                            }
                        } else
                            MetricsUtils.logDebug("StartSession failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());

                    } catch (Exception err) {
                        // Session-start failures are reported only through logDebug, while
                        // registration failures use Log.e or ErrorLogger.
                        MetricsUtils.logDebug("StartSession failed! Something went wrong contacting the server. " + MetricsUtils.describeException(err));
                    }


                    creationStatus = 3;
                }
            }
        }

        // Runs on every call, including offline and repeat ones. The device ID is read after
        // registration so that a newly stored ID is used.
        EventSender.deviceId = MetricsUtils.getDeviceId();
    }

    /**
     * Sends the event with an empty parameter array.
     */
    public static void LogEvent(String eventId) {
        EventSender.logEvent(eventId, new EventParameter[0]);
    }

    /**
     * The single-value overloads default the type to ParameterType.Value and wrap the value in a
     * one-element array.
     */
    public static void LogEvent(String eventId, String parameterValue){
        LogEvent(eventId, ParameterType.Value, parameterValue);
    }

    public static void LogEvent(String eventId, int parameterValue){
        LogEvent(eventId, ParameterType.Value, parameterValue);
    }

    public static void LogEvent(String eventId, float parameterValue){
        LogEvent(eventId, ParameterType.Value, parameterValue);
    }

    public static void LogEvent(String eventId, boolean parameterValue){
        LogEvent(eventId, ParameterType.Value, parameterValue);
    }

    public static void LogEvent(String eventId, ParameterType type, String parameterValue) {
        EventSender.logEvent(eventId, new EventParameter[]{new EventParameter(type, parameterValue)});
    }

    public static void LogEvent(String eventId, ParameterType type, int parameterValue) {
        EventSender.logEvent(eventId, new EventParameter[]{new EventParameter(type, parameterValue)});
    }

    public static void LogEvent(String eventId, ParameterType type, float parameterValue) {
        EventSender.logEvent(eventId, new EventParameter[]{new EventParameter(type, parameterValue)});
    }

    public static void LogEvent(String eventId, ParameterType type, boolean parameterValue) {
        EventSender.logEvent(eventId, new EventParameter[]{new EventParameter(type, parameterValue)});
    }

    /**
     * Passes the caller's array straight to EventSender.
     */
    public static void LogEvent(String eventId, EventParameter[] parameters) {

        EventSender.logEvent(eventId, parameters);
    }

    /**
     * Creates the singleton on first use. Its activity, recorder and sessionId fields stay null
     * until create assigns them.
     */
    public static ZenraVex getInstance() {
        if(instance == null) {
            MetricsUtils.logDebug("ZenraVex create instance.");
            instance = new ZenraVex();
        }

        return instance;
    }

    /**
     * Returns the first line with surrounding whitespace trimmed, or null when the file is
     * missing, empty or fails with an IOException.
     */
    public static String readFirstLine(String path) {
        File file = new File(path);
        if (!file.exists()) {
            Log.e("ZenraVex.Core", "File path does not exist: \"" + path + "\"");
            return null;
        }

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line = br.readLine();
            if (line != null) {
                return line.trim();
            }
        } catch (IOException e) {
            Log.e("ZenraVex.Core", "IOException for path: \"" + path + "\". Message = " + e.getMessage());
        }
        return null;
    }



    /**
     * Sets sdkName, which both request bodies report in their sdk field.
     */
    private static void IVDoTheRoar(String sdkName){
        ZenraVex.sdkName = sdkName;
    }

    /**
     * Defaults to android unless IVDoTheRoar replaces it.
     */
    public static String sdkName = "android";


}
