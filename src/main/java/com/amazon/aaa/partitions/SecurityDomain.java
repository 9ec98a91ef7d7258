package com.amazon.aaa.partitions;

/**
 * The security domain an identity certificate is issued for.
 */
public enum SecurityDomain {
    Prod, Test
}
