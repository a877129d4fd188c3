/*
 * Single shared instance, created eagerly, that holds a public mutable Codec string.
 */
package com.welmevik.dialer;

public class MyMetadata {
    private static final MyMetadata INSTANCE = new MyMetadata();


    public String Codec;

    public static MyMetadata getInstance() {
        return INSTANCE;
    }

}
