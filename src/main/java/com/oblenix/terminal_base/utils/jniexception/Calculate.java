/*
 * Loads the CalculateJni native library when the class is first used and forwards integer division
 * to it.
 */
package com.oblenix.terminal_base.utils.jniexception;

/**
 * 功能: 用于加载cpp文件
 */
public class Calculate {
    static {
        System.loadLibrary("CalculateJni");
    }
    public static native int jniDivide(int n1, int n2);

    public static int callJniDivide(int x, int y) {
        return Calculate.jniDivide(x, y);
    }
}
