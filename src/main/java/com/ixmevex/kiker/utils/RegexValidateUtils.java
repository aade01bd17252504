package com.ixmevex.kiker.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Input format checks.
 */
public class RegexValidateUtils {
    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public static boolean checkEmail(String email) {
        return !TextUtils.isEmpty(email) && EMAIL.matcher(email.trim()).matches();
    }

    /**
     * The digits of a phone number written with spaces, dashes, dots, brackets or a leading "+",
     * or null when the text is not such a number of 6 to 15 digits.
     */
    public static String matchPhone(String phone) {
        if (TextUtils.isEmpty(phone) || !phone.trim().matches("\\+?[0-9 ().-]+")) {
            return null;
        }
        String digits = phone.replaceAll("[^0-9]", "");
        return digits.length() >= 6 && digits.length() <= 15 ? digits : null;
    }
}
