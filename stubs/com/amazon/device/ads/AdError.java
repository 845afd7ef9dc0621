// Stand-in for Amazon's mobile-ads AdError, which no registry here serves.
package com.amazon.device.ads;

public class AdError {
}
