/*
 * Converts temperatures between Celsius and Fahrenheit. Only Celsius-to-Fahrenheit rounds to one
 * decimal, so 36.6 gives 97.88 and then 97.9.
 */
package com.drariro.ds01.utils;

import java.util.Locale;

public class TransformUtil {
    /**
     * 摄氏度转华氏度
     */

    public static float Celsius2Fahrenheit(float celsius) {
        return Float.parseFloat(String.format(Locale.US, "%.1f", celsius * 1.8f + 32));
    }

    /**
     * 华氏度转摄氏度
     */
    public static float FahrenheitCelsius(float fahrenheit) {
        return (fahrenheit - 32) / 1.8f;
    }

}
