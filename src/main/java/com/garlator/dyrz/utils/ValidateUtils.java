/*
 * Checks an ID number in three stages: its shape by regex, its birth date by strict parsing, then
 * the weighted check character.
 */
package com.garlator.dyrz.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ValidateUtils {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";

    /**
     * A mainland resident ID number: 17 digits, the birth date yyyyMMdd at positions 7 to 14, and
     * the ISO 7064 MOD 11-2 check character (X for 10) last.
     */
    public static boolean validateIdentityCard(String id) {
        if (id == null || !id.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Non-lenient parsing rejects dates such as 19850230 that lenient mode would roll over
        // into March.
        format.setLenient(false);
        try {
            format.parse(id.substring(6, 14));
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // Worked example for 230102198503121232: the weighted digits sum to 197, and 197 % 11
            // = 10 selects '2', which matches the last character; remainder 2 would select X.
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        return Character.toUpperCase(id.charAt(17)) == CHECK_CHARS.charAt(sum % 11);
    }
}
