package com.ralvidor.multimedia.util;

/**
 * The codec behind StringUtils.decode. The app's hidden strings are not decoded here: decode hands
 * back the bytes of its input unchanged, whatever the flags.
 */
public class ByteCodec {

    public static byte[] decode(String input, int flags) {
        // getBytes() uses the platform default charset, so non-ASCII input yields that charset's
        // bytes.
        return input.getBytes();
    }
}
