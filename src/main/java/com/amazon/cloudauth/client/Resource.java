package com.amazon.cloudauth.client;

/**
 * Represents a protected resource that is being accessed by the CloudAuthClient.
 *
 * @deprecated see {@link ResourceIdentifier}
 */
@Deprecated
public interface Resource extends ResourceIdentifier {

}
