package com.quaviza.chart;

import java.math.BigDecimal;

/**
 * Number reading and plain number formatting for chart values and labels.
 */
public class ChartNumbers {

    /**
     * NaN for null, blank or unparsable text.
     */
    public static double parseNumber(String text) {
        if (text == null) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Formats with the decimals and percent sign of an Excel number format ("0.0", "0%",
     * "#,##0"); "General", null or other formats give the shortest plain form, up to 10
     * significant digits. For example 1234.5 with "#,##0" gives "1,235" and 0.25 with "0%" gives
     * "25%".
     */
    public static String format(double value, String formatCode) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "";
        }
        String code = formatCode;
        if (code != null) {
            int semicolon = code.indexOf(';');
            if (semicolon >= 0) {
                code = code.substring(0, semicolon);
            }
            code = code.replaceAll("\"[^\"]*\"|\\[[^\\]]*\\]|\\\\.", "");
        }
        if (code == null || code.isEmpty() || code.equalsIgnoreCase("General") || code.indexOf('0') < 0 && code.indexOf('#') < 0) {
            BigDecimal decimal = new BigDecimal(value).round(new java.math.MathContext(10)).stripTrailingZeros();
            return decimal.scale() < 0 ? decimal.setScale(0).toPlainString() : decimal.toPlainString();
        }
        boolean percent = code.indexOf('%') >= 0;
        if (percent) {
            value *= 100;
        }
        int point = code.indexOf('.');
        int decimals = 0;
        if (point >= 0) {
            while (point + 1 + decimals < code.length() && "0#".indexOf(code.charAt(point + 1 + decimals)) >= 0) {
                decimals++;
            }
        }
        String pattern = (code.indexOf(',') >= 0 ? "%,." : "%.") + decimals + "f";
        return String.format(java.util.Locale.US, pattern, value) + (percent ? "%" : "");
    }
}
