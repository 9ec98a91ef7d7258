/*
 * Retrieves one Odin material pair in its constructor, either the current pair or a given serial,
 * and never retrieves again. If no pair comes back, the constructor throws IllegalStateException.
 * If the public half is not of type Principal, Validate.isTrue throws IllegalArgumentException.
 * Every accessor decodes from that one stored pair, so values never change after construction.
 */
package amazon.odin.awsauth;

import amazon.odin.httpquery.OdinMaterialRetriever;
import amazon.odin.httpquery.model.MaterialPair;
import amazon.odin.httpquery.model.MaterialType;

import com.amazonaws.auth.AWSCredentials;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.Validate;

/**
 * SimpleOdinAWSCredentials is a simple, immutable implementation of the
 * AWSCredentials interface which is suitable for unit tests and temporary
 * operations.  Applications typically want the auto-refresh capabilities of
 * the OdinAWSCredentialsProvider class.
 * 
 */
public class SimpleOdinAWSCredentials implements AWSCredentials {

    private final MaterialPair materialPair_;

    
    public SimpleOdinAWSCredentials(final String materialSetName)
    {
        // Uses a new default OdinMaterialRetriever.
        this(materialSetName, new OdinMaterialRetriever());
    }
    
    public SimpleOdinAWSCredentials(final String materialSetName,
                                    final OdinMaterialRetriever retriever)
    {
        super();
        // A null retriever fails here with NullPointerException before any validation.
        materialPair_ = retriever.retrievePair(materialSetName);
        if (materialPair_ == null) {
            throw new IllegalStateException(
                    "Material \"" + materialSetName
                    + "\" is not currently available from Odin");
        }
        // Checks that the public half is a principal, since getAWSAccessKeyId returns that half as
        // the access key id.
        Validate.isTrue(
                materialPair_.getPublicMaterial().getMaterialType()
                        == MaterialType.Principal);
    }


    public SimpleOdinAWSCredentials(final String materialSetName,
                                    final long serial)
    {
        this(materialSetName, serial, new OdinMaterialRetriever());
    }

    
    public SimpleOdinAWSCredentials(final String materialSetName,
            final long serial, final OdinMaterialRetriever retriever)
    {
        super();
        // Asks for the pair at exactly this serial rather than the current one, so later rotations
        // in Odin have no effect.
        materialPair_ =
                retriever.retrievePair(materialSetName, serial);
        if (materialPair_ == null) {
            throw new IllegalStateException(
                    "Material \"" + materialSetName
                    + "\" is not currently available from Odin");
        }
        Validate.isTrue(
                        materialPair_.getPublicMaterial().getMaterialType()
                        == MaterialType.Principal);
   
    }

    @Override
    public String getAWSAccessKeyId()
    {
        return bytesToString_(materialPair_.getPublicMaterial().getMaterialData());
    }

    @Override
    public String getAWSSecretKey()
    {
        return bytesToString_(materialPair_.getPrivateMaterial().getMaterialData());
    }

    /**
     * Name and serial are read back from the stored public material, not from the constructor
     * argument.
     */
    public String getMaterialSetName()
    {
        return materialPair_.getPublicMaterial().getMaterialName();
    }

    public long getMaterialSerial()
    {
        return materialPair_.getPublicMaterial().getMaterialSerial();
    }
    
    /**
     * trim strips leading and trailing characters at or below space from the decoded text.
     */
    private String bytesToString_(final byte[] data)
    {
        try {
            return new String(data, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(
                    "Couldn't convert material data to UTF-8 string", e);
        }
    }

}
