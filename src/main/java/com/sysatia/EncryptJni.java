/*
 * Wraps native encryptString and loads the encrypt-jni library at class initialization.
 */
package com.sysatia;

public class EncryptJni {

    static {
        System.loadLibrary("encrypt-jni");
    }

    public native static String encryptString(String text);

}
