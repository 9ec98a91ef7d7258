/*
 * Identifies a target endpoint by hostname, service and operation, and turns that identity into
 * the bearer challenge the endpoint is expected to send. CloudAuthTokenRetriever passes both this
 * resource and the predicted challenge to CloudAuthClient.getAccessToken, so a token is fetched
 * without first calling the endpoint. Equality and hashing cover all three fields.
 */
package com.amazon.cloudauth.verification.cloudauthverificationtool;

import com.amazon.cloudauth.BearerChallenge;
import com.amazon.cloudauth.aaa.AAAClaimGenerators;
import com.amazon.cloudauth.client.ResourceIdentifier;

import java.net.URI;
import java.util.Objects;

public class CloudAuthResource implements ResourceIdentifier {

    private final String hostname;
    private final String serviceName;
    private final String operationName;

    CloudAuthResource(
            final String hostname,
            final String serviceName,
            final String operationName) {
        this.hostname = hostname;
        this.serviceName = serviceName;
        this.operationName = operationName;
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    String getServiceName() {
        return serviceName;
    }

    String getOperationName() {
        return operationName;
    }

    /**
     * Simulates the {@link BearerChallenge} that would be received on the resource accessed by this resource client.
     *
     * @param predictedIssuer The predicted issuer of the token.
     * @return The predicted bearer challenge.
     */
    BearerChallenge predictBearerChallenge(final URI predictedIssuer) {
        final String serviceName = getServiceName();
        final String operationName = getOperationName();
        // The service name doubles as the realm, and the scopes come from the service and
        // operation pair: service S with operation Op yields realm S, the scopes
        // AAAClaimGenerators returns for (S, Op), and the given issuer.
        return BearerChallenge.builder()
                .withRealm(serviceName)
                .withScopes(AAAClaimGenerators.getScopes(serviceName, operationName))
                .withIssuer(predictedIssuer)
                .build();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof keeps equality symmetric, so a subclass
        // instance never equals a CloudAuthResource.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final CloudAuthResource resource = (CloudAuthResource) o;

        return Objects.equals(hostname, resource.hostname) &&
                Objects.equals(this.serviceName, resource.serviceName) &&
                Objects.equals(this.operationName, resource.operationName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostname, serviceName, operationName);
    }
}
