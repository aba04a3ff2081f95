/*
 * Drives FpDev under Robolectric against a finger simulated on disk: writing raw 8-bit image
 * bytes, 256 per row, to the file named by XDISK_FINGER puts a finger on the sensor, and deleting
 * that file lifts it. Each test starts from an open device with no enrolled users and no finger,
 * and closes and clears the file afterwards. Seeded random images make A and B two distinct,
 * repeatable fingers, and enroll registers one under an ID in three presses.
 */
package com.draronex;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FpDevTest {
    /**
     * If XDISK_FINGER is unset, getenv gives null and the File constructor throws, so the class
     * fails to load.
     */
    private static final File FINGER = new File(System.getenv("XDISK_FINGER"));
    /**
     * Each is 256 × 320 = 81920 bytes; seeds 1 and 2 keep them different yet identical on every
     * run.
     */
    private static final byte[] A = image(1, 320), B = image(2, 320);
    private final FpDev dev = new FpDev();

    private static byte[] image(int seed, int rows) {
        byte[] image = new byte[256 * rows];
        new Random(seed).nextBytes(image);
        return image;
    }

    private static void put(byte[] image) throws IOException {
        Files.write(FINGER.toPath(), image);
    }

    /**
     * Each of the three presses must return 0; the file is deleted afterwards so the next step
     * begins with no finger present.
     */
    private void enroll(byte[] finger, int userId) throws IOException {
        put(finger);
        for (byte press = 1; press <= 3; press++)
            assertEquals(0, dev.addUser((short) userId, press, (byte) 2));
        FINGER.delete();
    }

    @Before
    public void open() {
        // A finger file left by an aborted run is removed before opening, and all users are
        // cleared, so no test sees another's state.
        FINGER.delete();
        assertTrue(dev.openDevice());
        assertEquals(0, dev.delAllUser());
    }

    @After
    public void close() {
        dev.closeDevice();
        FINGER.delete();
    }

    @Test
    public void closedDeviceAnswersIo() {
        assertTrue(dev.isOpen());
        dev.closeDevice();
        assertFalse(dev.isOpen());
        // Once closed, readSerial answers null while the code-returning calls answer ERR_IO.
        assertNull(dev.readSerial());
        assertEquals(FpDev.ERR_IO, dev.delUser((short) 1));
        assertEquals(FpDev.ERR_IO, dev.getMatchLevel());
    }

    @Test
    public void readsSerial() {
        assertEquals("f509202601000ef5", dev.readSerial());
    }

    @Test
    public void capturesImagePlainAndInverted() throws IOException {
        // With no finger file the capture yields null instead of a bitmap.
        assertNull(dev.getImage(false));
        byte[] finger = image(3, 3);
        put(finger);
        Bitmap plain = dev.getImage(false), inverted = dev.getImage(true);
        assertEquals(256, plain.getWidth());
        assertEquals(3, plain.getHeight());
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 256; x++) {
                // Plain rows come out bottom-up: for y = 0 the pixel at x reads byte 2 * 256 + x =
                // 512 + x, the last stored row.
                assertEquals(finger[(2 - y) * 256 + x] & 0xff, Color.red(plain.getPixel(x, y)));
                // Inverted keeps row order but mirrors columns and flips brightness: for x = 0, y
                // = 0 the pixel is 255 minus byte 255.
                assertEquals(255 - (finger[y * 256 + 255 - x] & 0xff), Color.red(inverted.getPixel(x, y)));
            }
    }

    @Test
    public void enrollsInThreePresses() throws IOException {
        put(A);
        assertEquals(0, dev.addUserWithinTime((short) 1, (byte) 1, (byte) 1, 1000));
        assertEquals(0, dev.addUserWithinTime((short) 1, (byte) 2, (byte) 1, 1000));
        // The user counts as enrolled only after the third press, so matching after two still
        // reports ERR_NOUSER.
        assertEquals(FpDev.ERR_NOUSER, dev.matchUser((short) 1));
        assertEquals(0, dev.addUserWithinTime((short) 1, (byte) 3, (byte) 1, 1000));
        assertEquals(0, dev.matchUser((short) 1));
    }

    @Test
    public void refusesTakenIdAndEnrolledFinger() throws IOException {
        enroll(A, 1);
        put(B);
        // ID 1 already holds finger A, so a new finger under that ID is refused as occupied.
        assertEquals(FpDev.ERR_USER_OCCUPIED, dev.addUser((short) 1, (byte) 1, (byte) 1));
        put(A);
        // Finger A is already enrolled as user 1, so enrolling it under ID 2 is refused as
        // existing.
        assertEquals(FpDev.ERR_USER_EXIST, dev.addUser((short) 2, (byte) 1, (byte) 1));
    }

    @Test
    public void deletesOneUser() throws IOException {
        enroll(A, 1);
        enroll(B, 2);
        assertEquals(0, dev.delUser((short) 1));
        assertEquals(FpDev.ERR_NOUSER, dev.delUser((short) 1));
        put(B);
        assertEquals(0, dev.matchUser((short) 2));
    }

    @Test
    public void deletesAllUsers() throws IOException {
        enroll(A, 1);
        enroll(B, 2);
        assertEquals(0, dev.delAllUser());
        put(B);
        assertEquals(FpDev.ERR_NOUSER, dev.matchUser((short) 2));
        assertEquals(FpDev.ERR_NOUSER, dev.matchUserId());
    }

    @Test
    public void setsAndReadsMatchLevel() {
        assertEquals(0, dev.setMatchLevel((byte) 7));
        assertEquals(7, dev.getMatchLevel());
        assertEquals(0, dev.setMatchLevel((byte) 0));
        assertEquals(0, dev.getMatchLevel());
    }

    @Test
    public void readsFeatureOfFinger() throws IOException {
        // With offset 1 the feature lands from index 1, and index 0 stays zero in both buffers, so
        // the whole-array comparison still holds.
        byte[] a = new byte[FpDev.FEATURE_SIZE + 1], again = new byte[FpDev.FEATURE_SIZE + 1];
        put(A);
        assertEquals(FpDev.FEATURE_SIZE, dev.readFeature(a, 1));
        assertEquals(FpDev.FEATURE_SIZE, dev.readFeature(again, 1));
        assertArrayEquals(a, again);
        put(B);
        assertEquals(FpDev.FEATURE_SIZE, dev.readFeature(again, 1));
        assertFalse(java.util.Arrays.equals(a, again));
    }

    @Test
    public void matchesUploadedFeature() throws IOException {
        byte[] feature = new byte[FpDev.FEATURE_SIZE];
        put(A);
        dev.readFeature(feature, 0);
        assertEquals(0, dev.matchFeature(feature, FpDev.FEATURE_SIZE));
        put(B);
        assertEquals(FpDev.ERR_FAIL, dev.matchFeature(feature, FpDev.FEATURE_SIZE));
    }

    @Test
    public void verifiesFingerAgainstUser() throws IOException {
        enroll(A, 1);
        // enroll removed the finger, so verifying without one times out; a missing user is
        // reported as ERR_NOUSER.
        assertEquals(FpDev.ERR_TIMEOUT, dev.matchUser((short) 1));
        put(A);
        assertEquals(0, dev.mathUserWithinTime((short) 1, 1000));
        assertEquals(FpDev.ERR_NOUSER, dev.matchUser((short) 2));
        put(B);
        assertEquals(FpDev.ERR_FAIL, dev.matchUser((short) 1));
    }

    @Test
    public void identifiesFingersUser() throws IOException {
        enroll(A, 300);
        put(A);
        // Identification returns the matched ID itself, here 300, as its result.
        assertEquals(300, dev.mathUserIdWithinTime(1000));
        put(B);
        assertEquals(FpDev.ERR_NOUSER, dev.matchUserId());
    }

    @Test
    public void convertsHex() {
        byte[] bytes = {0x01, (byte) 0xab, 0x7f};
        // Offset 1, length 2 encodes 0xab and 0x7f in lowercase; parsing accepts mixed case and
        // turns an empty string into null.
        assertEquals("ab7f", FpDev.bytesToHexString(bytes, 1, 2));
        assertArrayEquals(bytes, FpDev.hexStringToBytes("01aB7F"));
        assertNull(FpDev.hexStringToBytes(""));
    }

    @Test
    public void rejectsArgumentsOutOfRange() {
        // Press and the third argument must each lie in 1..3, match level in 0..9, and a feature
        // length of 192 is refused.
        assertEquals(FpDev.ERR_PARAM, dev.addUser((short) 1, (byte) 0, (byte) 1));
        assertEquals(FpDev.ERR_PARAM, dev.addUser((short) 1, (byte) 4, (byte) 1));
        assertEquals(FpDev.ERR_PARAM, dev.addUser((short) 1, (byte) 1, (byte) 0));
        assertEquals(FpDev.ERR_PARAM, dev.addUser((short) 1, (byte) 1, (byte) 4));
        assertEquals(FpDev.ERR_PARAM, dev.setMatchLevel((byte) 10));
        assertEquals(FpDev.ERR_PARAM, dev.setMatchLevel((byte) -1));
        assertEquals(FpDev.ERR_PARAM, dev.matchFeature(new byte[200], 192));
    }

    @Test
    public void givesUpWithinTimeWithNoFinger() throws IOException {
        enroll(A, 1);
        byte[] feature = new byte[FpDev.FEATURE_SIZE];
        assertEquals(FpDev.ERR_TIMEOUT, dev.addUserWithinTime((short) 2, (byte) 1, (byte) 1, 200));
        assertEquals(FpDev.ERR_TIMEOUT, dev.mathUserIdWithinTime(200));
        assertEquals(FpDev.ERR_TIMEOUT, dev.mathUserWithinTime((short) 1, 200));
        // With no finger, the timed calls answer ERR_TIMEOUT after 200 ms, but a timed feature
        // read answers ERR_FAIL.
        assertEquals(FpDev.ERR_FAIL, dev.readFeatureWithinTime(feature, 0, 200));
        assertEquals(FpDev.ERR_TIMEOUT, dev.matchFeatureWithinTime(feature, FpDev.FEATURE_SIZE, 200));
    }
}
