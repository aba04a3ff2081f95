/*
 * Walks through a calling app's use of FpDev in order: open, read the serial, set and read the
 * match level, enroll user 1 over three presses, identify and verify, read a feature and match it
 * back, grab an image, delete user 1 and then everyone, and close; each result is printed rather
 * than asserted, so the run goes through whatever finger is or isn't present.
 */
package com.draronex;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a calling app does with FpDev, on the finger that the build hands the module (-Dfinger=...). */
@RunWith(RobolectricTestRunner.class)
public class FpDevExample {
    @Test
    public void run() {
        FpDev dev = new FpDev();
        System.out.println("open: " + dev.openDevice());
        System.out.println("serial: " + dev.readSerial());
        System.out.println("set match level 6: " + dev.setMatchLevel((byte) 6));
        System.out.println("match level: " + dev.getMatchLevel());
        for (byte press = 1; press <= 3; press++)
            System.out.println("enroll user 1, press " + press + ": "
                    + dev.addUserWithinTime((short) 1, press, (byte) 1, 5000));
        System.out.println("identify: " + dev.mathUserIdWithinTime(5000));
        System.out.println("verify user 1: " + dev.mathUserWithinTime((short) 1, 5000));
        byte[] feature = new byte[FpDev.FEATURE_SIZE];
        int size = dev.readFeatureWithinTime(feature, 0, 5000);
        // The hex is appended only when size is above zero, so an error result prints on its own.
        System.out.println("feature: " + size + (size > 0 ? " " + FpDev.bytesToHexString(feature, 0, size) : ""));
        System.out.println("match feature: " + dev.matchFeatureWithinTime(feature, FpDev.FEATURE_SIZE, 5000));
        Bitmap image = dev.getImage(false);
        System.out.println("image: " + (image == null ? "none" : image.getWidth() + "x" + image.getHeight()));
        System.out.println("delete user 1: " + dev.delUser((short) 1));
        // Identifying again after deleting user 1 shows whether the deletion took effect.
        System.out.println("identify: " + dev.mathUserIdWithinTime(5000));
        System.out.println("delete all users: " + dev.delAllUser());
        dev.closeDevice();
        System.out.println("open: " + dev.isOpen());
    }
}
