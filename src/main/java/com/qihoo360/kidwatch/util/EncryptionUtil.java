/*
 * Encrypts and decrypts data for the app with the RC4 helper, using a key derived from platform
 * identifiers through MD5. Each public method obtains its key through one of the two private key
 * builders, runs the RC4 helper, and wraps or unwraps the result as Base64 with NO_WRAP, so
 * encoded output has no line breaks. The "WithNoDeviceKey" variants use a key built only from the
 * hard code, and data encrypted with one key family can only be decrypted with the same family.
 * The key is rebuilt on every call, and the class keeps no state.
 */
package com.qihoo360.kidwatch.util;

import android.content.Context;
import android.util.Base64;

import com.wolf.kids.framework.device.WolfPlatformManager;

/**
 * 加解密工具类
 */
@Deprecated
public class EncryptionUtil {
    /**
     * Returns Base64 bytes rather than raw cipher bytes, so the result is only readable by the
     * byte or string decrypt methods that Base64-decode first.
     */
    public static byte[] encrypt(Context context, byte[] input) {
        String key = EncryptionUtil.getEncryptedDeviceKey(context);
        byte[] encryData = RC4.encry_RC4(input, key);
        return Base64.encode(encryData, Base64.NO_WRAP);
    }

    /**
     * The String overloads convert between bytes and text with new String, which uses the platform
     * default charset, so both ends must agree on that charset.
     */
    public static String encrypt(Context context, String input) {
        String key = EncryptionUtil.getEncryptedDeviceKey(context);
        byte[] encryData = RC4.encry_RC4_byte(input, key);
        return new String(Base64.encode(encryData, Base64.NO_WRAP));
    }

    public static String encryptToString(Context context, byte[] input) {
        String key = EncryptionUtil.getEncryptedDeviceKey(context);
        byte[] encryData = RC4.encry_RC4(input, key);
        return new String(Base64.encode(encryData, Base64.NO_WRAP));
    }

    public static byte[] encryptToBytes(Context context, String input) {
        String key = EncryptionUtil.getEncryptedDeviceKey(context);
        byte[] encryData = RC4.encry_RC4_byte(input, key);
        return Base64.encode(encryData, Base64.NO_WRAP);
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and this method turns that
     * into a null result, so callers must check for null.
     */
    public static String decrypt(Context context, String input) {
        try {
            byte[] decodeData = Base64.decode(input, Base64.NO_WRAP);
            String key = EncryptionUtil.getEncryptedDeviceKey(context);
            return RC4.decry_RC4(decodeData, key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Same flow as the String overload, but the plaintext comes back as bytes without any charset
     * conversion.
     */
    public static byte[] decrypt(Context context, byte[] input) {
        try {
            byte[] decodeData = Base64.decode(input, Base64.NO_WRAP);
            String key = EncryptionUtil.getEncryptedDeviceKey(context);
            return RC4.decry_RC4_byte(decodeData, key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String decryptToString(Context context, byte[] input) {
        try {
            byte[] decodeData = Base64.decode(input, Base64.NO_WRAP);
            String key = EncryptionUtil.getEncryptedDeviceKey(context);
            return new String(RC4.decry_RC4_byte(decodeData, key));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] decryptToBytes(Context context, String input) {
        try {
            byte[] decodeData = Base64.decode(input, Base64.NO_WRAP);
            String key = EncryptionUtil.getEncryptedDeviceKey(context);
            return RC4.decry_RC4_byte(decodeData, key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Uses only the MD5 of the hard code as the key, so output from this method cannot be
     * decrypted with the device-key methods, and the reverse also fails.
     */
    public static byte[] encryptWithNoDeviceKey(Context context, byte[] input){
        String key = EncryptionUtil.getEncryptedHardCode(context);
        byte[] encryData = RC4.encry_RC4(input, key);
        return Base64.encode(encryData, Base64.NO_WRAP);
    }

    public static String encryptWithNoDeviceKey(Context context, String input) {
        String key = EncryptionUtil.getEncryptedHardCode(context);
        byte[] encryData = RC4.encry_RC4_byte(input, key);
        return new String(Base64.encode(encryData, Base64.NO_WRAP));
    }

    public static byte[] decryptWithNoDeviceKey(Context context, byte[] input){
        try {
            byte[] decodeData = Base64.decode(input, Base64.NO_WRAP);
            String key = EncryptionUtil.getEncryptedHardCode(context);
            return RC4.decry_RC4_byte(decodeData, key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String decryptWithNoDeviceKey(Context context, String input) {
        try {
            byte[] decodeData = Base64.decode(input, Base64.NO_WRAP);
            String key = EncryptionUtil.getEncryptedHardCode(context);
            return RC4.decry_RC4(decodeData, key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Skips Base64 in both directions, so the output is raw cipher bytes that are unsafe to store
     * as text and must be passed to decryptOnlyRC4, not to decrypt.
     */
    public static byte[] encryptOnlyRC4(Context context, byte[] input){
        String key = EncryptionUtil.getEncryptedDeviceKey(context);
        return RC4.encry_RC4(input, key);
    }

    public static byte[] decryptOnlyRC4(Context context, byte[] input){
        try {
            String key = EncryptionUtil.getEncryptedDeviceKey(context);
            return RC4.decry_RC4_byte(input, key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Concatenates the device key with the MD5 of the hard code and hashes the result again; both
     * values come from the application-context singleton, so any Context yields the same key.
     */
    private static String getEncryptedDeviceKey(Context context) {
        WolfPlatformManager platformManager = WolfPlatformManager.getInstance(context.getApplicationContext());
        return MD5.encode(platformManager.getDeviceKey() + MD5.encode(platformManager.getHardCode()));
    }

    /**
     * The key depends on the hard code alone and does not include the device key.
     */
    private static String getEncryptedHardCode(Context context) {
        WolfPlatformManager platformManager = WolfPlatformManager.getInstance(context.getApplicationContext());
        return MD5.encode( platformManager.getHardCode() );
    }

}
