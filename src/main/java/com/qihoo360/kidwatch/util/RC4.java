/*
 * Applies RC4. rc4 builds the 256-entry state from the key's UTF-8 bytes, then XORs each data byte
 * with the next keystream byte. XOR with the same keystream undoes itself, so the public methods
 * differ only in converting text to or from UTF-8. Each call starts a fresh state, and nothing is
 * shared between calls.
 */
package com.qihoo360.kidwatch.util;

import java.nio.charset.StandardCharsets;

/**
 * RC4加解密，密钥为key字符串的UTF-8字节
 */
public class RC4 {
    public static byte[] encry_RC4(byte[] data, String key) {
        return rc4(data, key);
    }

    public static byte[] encry_RC4_byte(String data, String key) {
        return rc4(data.getBytes(StandardCharsets.UTF_8), key);
    }

    public static String decry_RC4(byte[] data, String key) {
        return new String(rc4(data, key), StandardCharsets.UTF_8);
    }

    public static byte[] decry_RC4_byte(byte[] data, String key) {
        return rc4(data, key);
    }

    private static byte[] rc4(byte[] data, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            // Key scheduling: key bytes are masked to 0..255 and cycled by i % k.length, so a
            // 3-byte key repeats every 3 steps.
            j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
            swap(s, i, j);
        }
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            swap(s, i, j);
            // Each output byte is data XOR s[(s[i]+s[j]) mod 256]. Running the same key over the
            // output restores the input.
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }

    private static void swap(int[] s, int i, int j) {
        int t = s[i];
        s[i] = s[j];
        s[j] = t;
    }
}
