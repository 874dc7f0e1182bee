/*
 * Fixed build constants returned as literals: debug off, build number 3, version string "1.0.1".
 */
package com.jaldavel.utils;

/**
 * Platform;
 */
public class Platform {


    /**
     * For debug;
     */
    public static boolean isDebug() {
        return false;
    }

    /**
     * 打包版本号;
     */
    public static int buildNo() {
        return 3;
    }

    /**
     * 打包版本;
     */
    public static String buildVer() {
        return "1.0.1";
    }

}
