package com.belretro.androidcore.net;

/**
 * 接口基础地址
 */
public class BaseURLs {
    /**
     * Set from the stable configuration at start-up (StartActivity), which also stores it in the
     * preferences as "baseUrl".
     */
    public static String baseUrl;
}
