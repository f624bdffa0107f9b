/*
 * Connects a Unity host to ZenraVex. The constructor finds Unity's surface view and creates the
 * SDK with it. The LogEvent overloads pass events through, turning the integer parameter codes
 * from the Unity side into IVParameterName values.
 */
package com.zenravex.unity;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.SurfaceView;

import com.zenravex.core.IVAnalyticsParameter;
import com.zenravex.core.ZenraVex;
import com.zenravex.core.IVParameterName;

import java.lang.reflect.Method;

public class ZenraVexManagement {

    public static final String LogTag = "ZenraVex.Unity";

    public ZenraVexManagement(Activity mainActivity, String developerKey, String projectKey, boolean debug, boolean directMetricsOnly, String version) {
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

        ZenraVex.Create(mainActivity, targetView, developerKey, projectKey, debug, directMetricsOnly, version);

        if (debug) {
            Log.i(LogTag, "ZenraVexManagement Created");
        }
    }

    /**
     * Codes 1 to 10 map to fixed names, for example 7 to Price. Anything else, including 0 and
     * negative codes, falls back to Value.
     */
    private IVParameterName ConvertIntToParamName(int value) {
        switch (value) {
            case 1:
                return IVParameterName.Action;
            case 2:
                return IVParameterName.Text;
            case 3:
                return IVParameterName.Index;
            case 4:
                return IVParameterName.Currency;
            case 5:
                return IVParameterName.Item;
            case 6:
                return IVParameterName.Level;
            case 7:
                return IVParameterName.Price;
            case 8:
                return IVParameterName.Amount;
            case 9:
                return IVParameterName.ScreenName;
            case 10:
                return IVParameterName.VirtualCurrencyName;
            default:
                return IVParameterName.Value;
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
        IVAnalyticsParameter[] params = new IVAnalyticsParameter[numParams];
        for (int i = 0; i < numParams; i++) {
            params[i] = new IVAnalyticsParameter(ConvertIntToParamName(parameterNameEnumValue[i]), parameterValues[i]);
        }

        ZenraVex.LogEvent(eventName, params);
    }
}
