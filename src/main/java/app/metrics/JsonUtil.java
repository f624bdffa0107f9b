/*
 * Appends a key/value pair from MetricsApi.jsonField to the caller's builder and returns the
 * builder's full contents so far, not just the new pair.
 */
package app.metrics;

public abstract class JsonUtil {

    public static String appendJsonPair(String key, String value, boolean comma, StringBuilder out) {
        out.append(MetricsApi.jsonField(key, value, comma));
        return out.toString();
    }
}
