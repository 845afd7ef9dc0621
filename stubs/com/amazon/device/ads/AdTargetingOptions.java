// Stand-in for Amazon's mobile-ads AdTargetingOptions, which no registry here serves.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
