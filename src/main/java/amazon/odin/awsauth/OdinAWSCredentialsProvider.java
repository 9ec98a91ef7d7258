/*
 * Adapts a refreshing Odin material pair to the AWS SDK's AWSCredentialsProvider interface. Every
 * public constructor fills in defaults for configuration, listener and fast-fail and reaches the
 * private constructor that takes a MaterialPairFreshener. By then the freshener has already tried
 * one retrieval. With fastFail, the default, construction throws if that retrieval left no pair.
 * getCredentials decodes the current pair into a new fixed AWSCredentials on each call, and
 * refresh forces an immediate retrieval outside the timer schedule.
 */
package amazon.odin.awsauth;

import amazon.odin.httpquery.model.MaterialPair;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

import java.io.UnsupportedEncodingException;

/**
 * Amazon SDK credentialprovider
 *
 * <p>This credential provider intended to use with Amazon Java SDK.
 * This class accept name for AWS primary credential set and will retrieve material from odin <br>
 * 
 * <pre><code>
 *  AmazonS3Client s3 = new AmazonS3Client(
 *      new OdinAWSCredentialsProvider("d7feedbabe1f",false));
 *   // use client as usual
 *
 * </code></pre>
 * 
 * </p>
 *
 * @see AWSCredentialsProvider
 *
 */
public class OdinAWSCredentialsProvider implements AWSCredentialsProvider {

    /**
     * By default, construction throws when no pair could be loaded.
     */
    private static final boolean DEFAULT_FAST_FAIL = true;

    private MaterialPairFreshener materialPair_;

    public OdinAWSCredentialsProvider(final String materialSetName) {
        this(materialSetName, DEFAULT_FAST_FAIL);
    }

    public OdinAWSCredentialsProvider(final String materialSetName,
                                      final boolean fastFail) {
        // Default configuration: a new OdinMaterialRetriever and a 600-second refresh delay.
        this(materialSetName, new OdinRefreshConfiguration(), fastFail);
    }

    public OdinAWSCredentialsProvider(final String materialSetName,
                                      final OdinRefreshListener listener) {
        this(materialSetName, listener, DEFAULT_FAST_FAIL);
    }

    public OdinAWSCredentialsProvider(final String materialSetName,
                                      final OdinRefreshListener listener,
                                      final boolean fastFail) {
        this(materialSetName, new OdinRefreshConfiguration(), listener, fastFail);
    }

    public OdinAWSCredentialsProvider(final String materialSetName,
                                      final OdinRefreshConfiguration configuration) {
        this(materialSetName, configuration, DEFAULT_FAST_FAIL);
    }

    public OdinAWSCredentialsProvider(final String materialSetName,
                                      final OdinRefreshConfiguration configuration,
                                      final boolean fastFail) {
        // With no listener argument the freshener uses its own no-op listener.
        this(new MaterialPairFreshener(materialSetName, configuration),
             fastFail);
    }


    public OdinAWSCredentialsProvider(final String materialSetName,
                                      final OdinRefreshConfiguration configuration,
                                      final OdinRefreshListener listener) {
        this(materialSetName, configuration, listener, DEFAULT_FAST_FAIL);
    }

    public OdinAWSCredentialsProvider(final String materialSetName,
                                      final OdinRefreshConfiguration configuration,
                                      final OdinRefreshListener listener,
                                      final boolean fastFail) {
        this(new MaterialPairFreshener(materialSetName, configuration,
                                       listener),
             fastFail);
    }


    private OdinAWSCredentialsProvider(MaterialPairFreshener materialPair,
                                      final boolean fastFail) {
        this.materialPair_ = materialPair;
        // With fastFail false, construction succeeds with no pair, and getCredentials throws until
        // a later refresh succeeds. Example: Odin is down at startup, fastFail is false and the
        // delay is 600 s. Calls then fail for about ten minutes unless refresh() is called and
        // succeeds first.
        if (materialPair_.getCurrentMaterialPair() == null && fastFail) {
            throw new IllegalStateException(
                    String.format("Material \"%s\" " +
                                  "is not currently available from Odin",
                                  materialPair_.getMaterialSetName()));
        }
    }


    @Override
    public AWSCredentials getCredentials() {
        MaterialPair pair = materialPair_.getCurrentMaterialPair();
        if (pair == null) {
            throw new IllegalStateException(
                    String.format("Material \"%s\" " +
                                  "is not currently available from Odin",
                                  materialPair_.getMaterialSetName()));
        }
        // Both halves are read from the same local pair, so access key and secret key come from
        // one retrieval even if the timer swaps the pair meanwhile.
        String accessKey = bytesToString_(pair.getPublicMaterial().getMaterialData());
        String secretKey = bytesToString_(pair.getPrivateMaterial().getMaterialData());
        return createCredentials(accessKey, secretKey);
    }

    /**
     * The freshener's listener is notified of this attempt as it is of timer-driven ones.
     */
    @Override
    public void refresh() {
        // Retrieves again at once, without the fast-fail check. If that retrieval fails the
        // current pair is kept, as after a failed scheduled refresh.
        materialPair_.refreshMaterial_();
    }

    /**
     * trim strips leading and trailing characters at or below space from the decoded key text.
     */
    private String bytesToString_(final byte[] data) {
        try {
            return new String(data, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Couldn't convert material data to UTF-8 string", e);
        }
    }

    /**
     * The decoded strings are captured in an anonymous AWSCredentials, so the returned object
     * keeps its values through later refreshes.
     */
    private static AWSCredentials createCredentials(final String accessKeyId, final String secretKey)
    {
        return new AWSCredentials() {
            @Override
            public String getAWSAccessKeyId() {
                return accessKeyId;
            }

            @Override
            public String getAWSSecretKey() {
                return secretKey;
            }
        };
    }

}
