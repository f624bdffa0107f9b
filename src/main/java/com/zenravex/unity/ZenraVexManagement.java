/*
 * Connects a Unity host to ZenraVex. The constructor finds Unity's surface view and creates the
 * SDK with it. The LogEvent overloads pass events through, turning the integer parameter codes
 * from the Unity side into ParameterType values.
 */
package com.zenravex.unity;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.SurfaceView;

import app.metrics.EventParameter;
import app.metrics.ParameterType;
import com.zenravex.core.ZenraVex;

import java.lang.reflect.Method;

public class ZenraVexManagement {

    public static final String LogTag = "ZenraVex.Unity";

    public ZenraVexManagement(Activity mainActivity, String developerKey, String projectKey, boolean debug, boolean consentRequired, String privacyPolicyUrl) {
        // Finds the Unity Player's surface view and passes that into ZenraVex
        Resources res = mainActivity.getResources();
        String packageName = mainActivity.getPackageName();
        // getIdentifier looks up the view id by its resource name at runtime and returns 0 when
        // the package defines no such id.
        int resId = res.getIdentifier("unitySurfaceView", "id", packageName);

        SurfaceView targetView = mainActivity.findViewById(resId);

        // setAccessible lets the reflective call past Java access checks, and invoking with a null
        // target works only for a static method. Any failure is only logged, and construction
        // continues to Create.
        try {
            // Uses reflection to call IVDoTheRoar
            Method method = ZenraVex.class.getDeclaredMethod("IVDoTheRoar", String.class);
            method.setAccessible(true);
            method.invoke(null, "unity");
        }
        catch (Exception e) {
            Log.e(LogTag, "Could not apply SDK. Message = " + e.getMessage());
        }

        ZenraVex.Create(mainActivity, targetView, developerKey, projectKey, debug, consentRequired, privacyPolicyUrl);

        if (debug) {
            Log.i(LogTag, "ZenraVexManagement Created");
        }
    }

    /**
     * Codes 1 to 10 map to fixed names, for example 7 to Price. Anything else, including 0 and
     * negative codes, falls back to Value.
     */
    private ParameterType ConvertIntToParamName(int value) {
        switch (value) {
            case 1:
                return ParameterType.Action;
            case 2:
                return ParameterType.Text;
            case 3:
                return ParameterType.Index;
            case 4:
                return ParameterType.Currency;
            case 5:
                return ParameterType.Item;
            case 6:
                return ParameterType.Level;
            case 7:
                return ParameterType.Price;
            case 8:
                return ParameterType.Amount;
            case 9:
                return ParameterType.ScreenName;
            case 10:
                return ParameterType.VirtualCurrencyName;
            default:
                return ParameterType.Value;
        }
    }



    public void LogEvent(String eventName) {
        ZenraVex.LogEvent(eventName);
    }

    public void LogEvent(String eventName, float value) {
        ZenraVex.LogEvent(eventName, value);
    }

    public void LogEvent(String eventName, int value) {
        ZenraVex.LogEvent(eventName, value);
    }

    public void LogEvent(String eventName, int parameterNameEnumValue, float value) {
        ZenraVex.LogEvent(eventName, ConvertIntToParamName(parameterNameEnumValue), value);
    }

    public void LogEvent(String eventName, int parameterNameEnumValue, int value) {
        ZenraVex.LogEvent(eventName, ConvertIntToParamName(parameterNameEnumValue), value);
    }

    public void LogEvent(String eventName, int parameterNameEnumValue, String stringValue) {
        ZenraVex.LogEvent(eventName, ConvertIntToParamName(parameterNameEnumValue), stringValue);
    }

    public void LogEvent(String eventName, String value) {
        ZenraVex.LogEvent(eventName, value);
    }

    /**
     * Pairs codes and values by index and uses only the shorter length. Three codes with two
     * values give two parameters, and the third code is ignored.
     */
    public void LogEvent(String eventName, int[] parameterNameEnumValue, String[] parameterValues) {
        int numParams = parameterNameEnumValue.length < parameterValues.length ? parameterNameEnumValue.length : parameterValues.length;
        EventParameter[] params = new EventParameter[numParams];
        for (int i = 0; i < numParams; i++) {
            params[i] = new EventParameter(ConvertIntToParamName(parameterNameEnumValue[i]), parameterValues[i]);
        }

        ZenraVex.LogEvent(eventName, params);
    }
}
