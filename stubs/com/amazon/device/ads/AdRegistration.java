// Stand-in for Amazon's mobile-ads AdRegistration, which no registry here serves.
package com.amazon.device.ads;

public class AdRegistration {
    public static void setAppKey(String appKey) {
    }
}
