/*
 * Logs an exception at error level under the given tag, appending MetricsUtils.describeException's
 * text to the caller's prefix builder, which is changed in place.
 */
package app.metrics;

import android.util.Log;

public abstract class ErrorLogger {
    public static void logException(Exception exception, StringBuilder prefix, String tag) {
        Log.e(tag, prefix.append(MetricsUtils.describeException(exception)).toString());
    }
}
