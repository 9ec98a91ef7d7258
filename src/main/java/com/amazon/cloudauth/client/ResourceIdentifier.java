package com.amazon.cloudauth.client;

/**
 * Represents a protected resource that is being accessed by the CloudAuthClient.
 */
public interface ResourceIdentifier {

    /**
     * Returns the hostname of the resource.
     *
     * @return hostname
     */
    public String getHostname();

}
