/*
 * Gives test subclasses helpers that load material into a MockOdinDaemonConnection under a
 * material-set name and serial. Each helper wraps its bytes in a Material of the matching
 * MaterialType through createMaterial and adds it to the mock daemon. The key-pair helper adds two
 * entries, private then public, with the same set name and serial. Principal and credential
 * strings are stored as bytes in the platform default charset.
 */
package amazon.odin.awsauth;

import amazon.odin.httpquery.MockOdinDaemonConnection;
import amazon.odin.httpquery.model.Material;
import amazon.odin.httpquery.model.MaterialType;

import java.security.KeyPair;

import javax.crypto.SecretKey;

public class OdinAWSTestBase
{

    /**
     * Adds two Materials, typed PrivateKey and PublicKey, each holding the getEncoded bytes of its
     * key.
     */
    protected void addKeyPairToMaterialSet(
            final KeyPair keyPair,
            final MockOdinDaemonConnection mockOdinDaemon,
            final String materialSet,
            final long serial)
    {
        /*
         * Create and add private and public key for given key set name.
         */
        Material newPrivateKeyMaterial = createMaterial(materialSet, serial,
                MaterialType.PrivateKey, keyPair.getPrivate().getEncoded());
        // Shares the set name and serial of the private entry above.
        Material newPublicKeyMaterial = createMaterial(materialSet, serial,
                MaterialType.PublicKey, keyPair.getPublic().getEncoded());
        mockOdinDaemon.addMaterialToMaterialSet(newPrivateKeyMaterial);
        mockOdinDaemon.addMaterialToMaterialSet(newPublicKeyMaterial);
    }

    /**
     * Stores the key's getEncoded bytes as a single SymmetricKey entry.
     */
    protected void addSymmetricKeyToMaterialSet(
            final SecretKey symmetricKey,
            final MockOdinDaemonConnection mockOdinDaemon,
            final String materialSet,
            final long serial)
    {
        /*
         * Create and add symmetric key for given key set name.
         */
        Material symmetricKeyMaterial = createMaterial(materialSet, serial,
                MaterialType.SymmetricKey, symmetricKey.getEncoded());
        mockOdinDaemon.addMaterialToMaterialSet(symmetricKeyMaterial);
    }

    /**
     * Encodes with the platform default charset, while the credential classes here decode material
     * with UTF-8; the two agree for ASCII text.
     */
    protected void addPrincipalToMaterialSet(
            final String principal,
            final MockOdinDaemonConnection mockOdinDaemon,
            final String materialSet,
            final long serial)
    {
        /*
         * Create and add principal for given key set name.
         */
        Material principalMaterial = createMaterial(materialSet, serial,
                MaterialType.Principal, principal.getBytes());
        mockOdinDaemon.addMaterialToMaterialSet(principalMaterial);
    }

    /**
     * Stores the string as a Credential-typed entry, encoded with the platform default charset.
     */
    protected void addCredentialToMaterialSet(
            final String credential,
            final MockOdinDaemonConnection mockOdinDaemon,
            final String materialSet,
            final long serial)
    {
        /*
         * Create and add credential for given key set name.
         */
        Material principalMaterial = createMaterial(materialSet, serial,
                MaterialType.Credential, credential.getBytes());
        mockOdinDaemon.addMaterialToMaterialSet(principalMaterial);
    }

    /**
     * Every helper builds its Material here, so all test materials get the same trailing
     * constructor values.
     */
    private Material createMaterial(final String materialSet,
                                    final long serial,
                                    final MaterialType materialType,
                                    final byte[] materialData)
    {
        return new Material(materialSet, serial, materialType, materialData,
                            0, 0);
    }

}
