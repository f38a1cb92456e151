package com.ai.dmp.download.util;

public class StringUtil {

    // 非空且全部为数字
    public static boolean isNumber(String s) {
        return s != null && s.matches("[0-9]+");
    }
}
