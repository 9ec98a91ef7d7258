package com.amazon.aaa.partitions;

/**
 * The security region an identity certificate is issued in.
 */
public enum SecurityRegion {
    Global, CN
}
