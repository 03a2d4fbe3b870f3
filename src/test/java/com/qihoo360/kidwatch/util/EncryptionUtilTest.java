/*
 * Tests EncryptionUtil, RC4 and MD5, with the device key and hard code fixed through system
 * properties. Each encrypt form has a matching decrypt form that must restore non-ASCII text or
 * its UTF-8 bytes exactly. After the device key changes, decrypt must not give the text back,
 * while the no-device-key forms still do. Input that is not Base64 gives null, and RC4 and MD5
 * must match fixed expected outputs.
 */
package com.qihoo360.kidwatch.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilTest {
    /**
     * Mixes Chinese, ASCII and a symbol outside Latin-1, so any step that mishandles UTF-8 breaks
     * the round trip.
     */
    private static final String TEXT = "手表 watch ✓";
    private static final byte[] BYTES = TEXT.getBytes(StandardCharsets.UTF_8);
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // These overrides run before each test; the key test overrides the device key again after
        // encrypting, and decrypt picks up the new value.
        ShadowSystemProperties.override("ro.wolf.devicekey", "device-key");
        ShadowSystemProperties.override("ro.wolf.hardcode", "hard-code");
    }

    @Test
    public void eachDecryptionUndoesItsEncryption() {
        assertEquals(TEXT, EncryptionUtil.decrypt(app, EncryptionUtil.encrypt(app, TEXT)));
        assertArrayEquals(BYTES, EncryptionUtil.decrypt(app, EncryptionUtil.encrypt(app, BYTES)));
        assertEquals(TEXT, EncryptionUtil.decryptToString(app, EncryptionUtil.encryptToBytes(app, TEXT)));
        assertArrayEquals(BYTES, EncryptionUtil.decryptToBytes(app, EncryptionUtil.encryptToString(app, BYTES)));
        assertEquals(TEXT, EncryptionUtil.decryptWithNoDeviceKey(app, EncryptionUtil.encryptWithNoDeviceKey(app, TEXT)));
        assertArrayEquals(BYTES, EncryptionUtil.decryptWithNoDeviceKey(app, EncryptionUtil.encryptWithNoDeviceKey(app, BYTES)));
        assertArrayEquals(BYTES, EncryptionUtil.decryptOnlyRC4(app, EncryptionUtil.encryptOnlyRC4(app, BYTES)));
    }

    @Test
    public void anotherDeviceKeyDoesNotDecrypt() {
        String encrypted = EncryptionUtil.encrypt(app, TEXT);
        String withNoDeviceKey = EncryptionUtil.encryptWithNoDeviceKey(app, TEXT);
        // Only the device key changes; the hard code stays as set in setUp.
        ShadowSystemProperties.override("ro.wolf.devicekey", "other-device-key");

        assertNotEquals(TEXT, EncryptionUtil.decrypt(app, encrypted));
        assertEquals(TEXT, EncryptionUtil.decryptWithNoDeviceKey(app, withNoDeviceKey));
    }

    @Test
    public void inputThatIsNotBase64GivesNull() {
        assertNull(EncryptionUtil.decrypt(app, "not base64!"));
        assertNull(EncryptionUtil.decryptToBytes(app, "not base64!"));
        assertNull(EncryptionUtil.decryptWithNoDeviceKey(app, "not base64!".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void rc4AndMd5GiveTheirKnownAnswers() {
        StringBuilder hex = new StringBuilder();
        for (byte b : RC4.encry_RC4_byte("Plaintext", "Key")) {
            // Masks each byte as MD5.encode does, so every byte prints as two lowercase hex digits
            // to compare with the expected string.
            hex.append(String.format("%02x", b & 0xff));
        }
        assertEquals("bbf316e8d940af0ad3", hex.toString());
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.encode(""));
    }
}
