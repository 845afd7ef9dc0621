// Stand-in for Amazon's mobile-ads AdProperties, which no registry here serves.
package com.amazon.device.ads;

public class AdProperties {
}
