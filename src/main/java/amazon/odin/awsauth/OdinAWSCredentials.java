/*
 * Supplies an AWS access key id and secret key from an Odin material pair in one of two modes,
 * chosen by constructor. The serial-taking constructors delegate to a SimpleOdinAWSCredentials
 * retrieved once for that serial. The others wrap a MaterialPairFreshener that keeps refreshing
 * the pair. Exactly one of the two fields is non-null, and each accessor checks simpleCredentials_
 * first to pick the mode. In refreshing mode the strings are decoded from the current pair on
 * every call, so they follow rotations.
 */
package amazon.odin.awsauth;

import amazon.odin.httpquery.model.MaterialPair;

import com.amazonaws.auth.AWSCredentials;

import java.io.UnsupportedEncodingException;

/**
 * OdinAWSCredentials automatically refreshes its material pair (a
 * SecretKey-PublicKey pair) at regular intervals to facilitate key rotation.
 * The interval may be specified when constructing the OdinAWSCredentials
 * object. The default interval is 600 seconds. 
 * 
 * OdinAWSCredentials instances will always access the current Material.
 */
@Deprecated
public class OdinAWSCredentials implements AWSCredentials
{

    /**
     * Non-null only in refreshing mode.
     */
    private final MaterialPairFreshener materialPair_;
    /**
     * Non-null only in pinned-serial mode; its pair is fetched while this object is built, and
     * construction throws if it is unavailable.
     */
    private final SimpleOdinAWSCredentials simpleCredentials_;

    public OdinAWSCredentials(final String materialSetName)
    {
        // Default configuration: a new OdinMaterialRetriever with a 600-second refresh delay.
        this(materialSetName, new OdinRefreshConfiguration());
    }

    
    /**
     * @deprecated pinning is better done using
     * SimpleOdinAWSCredentials directly.
     */
    @Deprecated
    public OdinAWSCredentials(final String materialSetName, final long serial)
    {
        simpleCredentials_ = new SimpleOdinAWSCredentials(materialSetName, serial);
        materialPair_ = null;
    }


    public OdinAWSCredentials(final String materialSetName,
                              final OdinRefreshConfiguration configuration)
    {
        super();
        materialPair_ = new MaterialPairFreshener(materialSetName, configuration);
        simpleCredentials_ = null;
    }

    
    /**
     * @deprecated pinning is better done using
     * SimpleOdinAWSCredentials directly.
     */
    @Deprecated
    public OdinAWSCredentials(final String materialSetName, final long serial,
                              final OdinRefreshConfiguration configuration)
    {
        simpleCredentials_ = new SimpleOdinAWSCredentials(materialSetName, serial,
                                            configuration.getOdinMaterialRetriever());
        materialPair_ = null;
    }

    @Override
    public String getAWSAccessKeyId()
    {
        if (simpleCredentials_ != null) return simpleCredentials_.getAWSAccessKeyId();
        
        MaterialPair pair = materialPair_.getCurrentMaterialPair();
        // The freshener holds null until its first successful retrieval. If Odin was unreachable
        // at construction and on every timer refresh since, this throws instead of returning a
        // key.
        if (pair == null) {
            throw new IllegalStateException(
                    "Material \"" + getMaterialSetName()
                    + "\" is not currently available from Odin");
        }
        // The access key id comes from the public half of the pair; the secret key below comes
        // from the private half.
        return bytesToString_(pair.getPublicMaterial().getMaterialData());
    }


    @Override
    public String getAWSSecretKey()
    {
        if (simpleCredentials_ != null) return simpleCredentials_.getAWSSecretKey();
        
        MaterialPair pair = materialPair_.getCurrentMaterialPair();
        if (pair == null) {
            throw new IllegalStateException(
                    "Material \"" + getMaterialSetName()
                    + "\" is not currently available from Odin");
        }
        return bytesToString_(pair.getPrivateMaterial().getMaterialData());
    }


    public String getMaterialSetName()
    {
        if (simpleCredentials_ != null) return simpleCredentials_.getMaterialSetName();
        return materialPair_.getMaterialSetName();
    }

    private String bytesToString_(final byte[] data)
    {
        try {
            // trim strips leading and trailing characters at or below space, so surrounding
            // whitespace in the stored bytes does not reach the key strings.
            return new String(data, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(
                    "Couldn't convert material data to UTF-8 string", e);
        }
    }

}
