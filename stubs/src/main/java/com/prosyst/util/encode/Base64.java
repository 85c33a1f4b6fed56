// Stand-in: the host's Base64 utility, handing on to java.util.Base64.
package com.prosyst.util.encode;

public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
