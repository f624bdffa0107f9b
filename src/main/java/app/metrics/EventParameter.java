/*
 * Turns a typed value into a key/value pair ready to drop into event JSON. The key comes from the
 * ParameterType. The value is pre-encoded so EventSender can insert it verbatim.
 */
package app.metrics;

import org.json.JSONObject;

public final class EventParameter {
    public final String key;
    public final String value;

    public EventParameter(ParameterType type, String value) {
        this.key = typeName(type);
        // Strings go through JSONObject.quote, which adds quotes and escapes. A null becomes the
        // quoted string "null", not JSON null.
        this.value = value == null ? "\"null\"" : JSONObject.quote(value);
    }

    /**
     * Maps each type to its JSON key. Value, and any constant without a case, falls to "value".
     */
    public static String typeName(ParameterType paramType) {
        switch (paramType) {
            case Action:
                return "action";
            case Text:
                return "text";
            case Index:
                return "index";
            case Currency:
                return "currency";
            case Item:
                return "item";
            case Level:
                return "level";
            case Price:
                return "price";
            case Amount:
                return "amount";
            case ScreenName:
                return "screenName";
            case VirtualCurrencyName:
                return "virtualCurrencyName";
            default:
                return "value";
        }
    }

    public EventParameter(ParameterType type, int value) {
        this.key = typeName(type);
        // Numbers and booleans are stored as bare text such as 42, 1.5 or true, so they appear in
        // JSON unquoted.
        this.value = String.valueOf(value);
    }

    public EventParameter(ParameterType type, float value) {
        this.key = typeName(type);
        this.value = String.valueOf(value);
    }

    public EventParameter(ParameterType type, boolean value) {
        this.key = typeName(type);
        this.value = String.valueOf(value);
    }
}
