/*
 * Splits the raw text on semicolons, takes resultStatus from between its braces, and scans the
 * result section's ampersand pairs for result_code and auth_code. Any other field is ignored, and
 * absent fields stay null.
 */
package com.garlator.dyrz.utils;

import android.text.TextUtils;

/**
 * Reads AuthTask's result string, "resultStatus={9000};memo={...};result={a=1&auth_code=...}".
 * With removeBrackets, values inside result lose surrounding double quotes.
 */
public class AuthResult {
    private String resultStatus;
    private String resultCode;
    private String authCode;

    public AuthResult(String raw, boolean removeBrackets) {
        // Null or empty input leaves all three fields null.
        if (TextUtils.isEmpty(raw)) {
            return;
        }
        for (String part : raw.split(";")) {
            // Checked before the plain result prefix, because resultStatus also starts with
            // result.
            if (part.startsWith("resultStatus")) {
                resultStatus = braced(part);
            } else if (part.startsWith("result")) {
                // Example: result={a=1&auth_code="X"} gives the pairs a=1 and auth_code="X", and
                // with removeBrackets the code becomes X.
                for (String pair : braced(part).split("&")) {
                    // Pairs without = are skipped; a value that contains = keeps everything after
                    // the first one.
                    int eq = pair.indexOf('=');
                    if (eq < 0) {
                        continue;
                    }
                    String value = pair.substring(eq + 1);
                    if (removeBrackets && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    if (pair.startsWith("result_code=")) {
                        resultCode = value;
                    } else if (pair.startsWith("auth_code=")) {
                        authCode = value;
                    }
                }
            }
        }
    }

    private static String braced(String part) {
        int start = part.indexOf('{');
        int end = part.lastIndexOf('}');
        // Returns empty when the braces are missing or in the wrong order; lastIndexOf lets the
        // value itself hold braces, so memo={a{b}} gives a{b}.
        return start < 0 || end < start ? "" : part.substring(start + 1, end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
