/*
 * Builds a client for the issuer (the first argument or a localhost default) with static
 * access-key credentials and a region, parses a Bearer challenge for ExampleService, and requests
 * an access token for it. The token is printed and introspected, then requested again, so the
 * output shows whether the second call returned an equal token.
 */
import com.amazon.cloudauth.BearerChallenge;
import com.amazon.cloudauth.client.AccessTokenResponse;
import com.amazon.cloudauth.client.CloudAuthClient;
import com.amazon.cloudauth.client.CloudAuthCredentials;
import com.amazon.cloudauth.credential.AwsStaticCredentialsProvider;
import com.amazon.cloudauth.credential.BasicAwsCredentials;

import java.net.URI;
import java.util.Set;

/**
 * Gets an access token for a service from the authorization server stand-in, as a caller that
 * received the service's Bearer challenge does, then introspects it.
 */
public class OAuthExample {
    public static void main(String[] args) {
        URI issuer = URI.create(args.length > 0 ? args[0] : "https://localhost:8443");
        CloudAuthCredentials credentials = new CloudAuthCredentials.AwsCredentials(
                AwsStaticCredentialsProvider.create(new BasicAwsCredentials("AKIDEXAMPLE", "example-secret")), "us-west-2");
        CloudAuthClient client = CloudAuthClient.getInstance(issuer, credentials);

        // The iss parameter is the same issuer the client was built for.
        BearerChallenge challenge = BearerChallenge.fromHeader(
                "Bearer realm=ExampleService, iss=\"" + issuer + "\", scope=\"ExampleService:Hello\"");
        // The host name is passed as a supplier.
        AccessTokenResponse token = client.getAccessToken(() -> "localhost", challenge);
        System.out.println("token: " + token);
        System.out.println("introspection: " + client.introspect(token.getAccessToken()).getIntrospectionResponse());
        System.out.println("same token from the cache: " + token.equals(client.getAccessToken(() -> "localhost", challenge)));
    }
}
