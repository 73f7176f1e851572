/*
 * Stand-in for the Facebook ad SDK's settings (the real SDK is an ad service, not rebuilt here):
 * keeps the test device hashes it is given. Only the member the game calls.
 */
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {

    private static final Set<String> testDevices = new HashSet<String>();

    public static void addTestDevice(String deviceHash) {
        // Only kept in the set here; the Facebook SDK sends this device test ads.
        testDevices.add(deviceHash);
    }
}
