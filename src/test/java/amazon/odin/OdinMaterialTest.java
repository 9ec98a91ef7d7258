/*
 * Tests material sets read through a local daemon that serves a text file the test writes. It also
 * covers the credential classes built on that retriever, their background refresh after the file
 * changes, an in-process mock connection, and the failures for a missing set or material type.
 */
package amazon.odin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amazon.odin.awsauth.OdinAWSCredentials;
import amazon.odin.awsauth.OdinAWSCredentialsProvider;
import amazon.odin.awsauth.OdinAWSTestBase;
import amazon.odin.awsauth.OdinRefreshConfiguration;
import amazon.odin.awsauth.OdinRefreshStatus;
import amazon.odin.awsauth.SimpleOdinAWSCredentials;
import amazon.odin.httpquery.MockOdinDaemonConnection;
import amazon.odin.httpquery.OdinDaemonConnection;
import amazon.odin.httpquery.OdinMaterialRetriever;
import amazon.odin.httpquery.model.MaterialType;

import com.amazonaws.auth.AWSCredentials;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.OdinDaemon;

class OdinMaterialTest extends OdinAWSTestBase {

    private static final String SET = "com.example.aws";
    @TempDir Path dir;
    private Path materials;
    private OdinDaemon daemon;
    private OdinMaterialRetriever retriever;

    @BeforeEach
    void startDaemon() throws Exception {
        materials = dir.resolve("materials.txt");
        write("1");
        daemon = new OdinDaemon(materials, 0);
        retriever = new OdinMaterialRetriever(new OdinDaemonConnection(daemon.getPort()));
    }

    @AfterEach
    void stopDaemon() {
        daemon.stop();
    }

    /**
     * For each serial n, writes a Principal line AKIDn and a Credential line secretn; write("1",
     * "2") gives four lines, and write() leaves only the header, an empty set.
     */
    private void write(String... serials) throws Exception {
        StringBuilder text = new StringBuilder("# set type serial data\n");
        for (String s : serials) {
            text.append(SET).append(" Principal ").append(s).append(" AKID").append(s).append('\n');
            text.append(SET).append(" Credential ").append(s).append(" secret").append(s).append('\n');
        }
        // Overwrites the file while the daemon runs, and the tests rely on later queries seeing
        // the new contents.
        Files.writeString(materials, text);
    }

    @Test
    void queriesTheDaemon() throws Exception {
        write("1", "2");
        // With serials 1 and 2, retrieve without a serial gives the highest, AKID2, while
        // retrievePair(SET, 1) gives serial 1, whose private half is the Credential secret1.
        assertEquals("AKID2", new String(retriever.retrieve(SET, MaterialType.Principal).getMaterialData()));
        assertEquals("secret1", new String(retriever.retrievePair(SET, 1).getPrivateMaterial().getMaterialData()));
        assertEquals(4, retriever.getMaterialSummaries(SET).size());
        RuntimeException e = assertThrows(RuntimeException.class, () -> retriever.retrievePair("no.such.set"));
        // The missing set surfaces as the cause of a RuntimeException, and the cause's message
        // names the set.
        assertTrue(e.getCause().getMessage().contains("Cannot find material 'no.such.set"), e.getCause().getMessage());
    }

    @Test
    void awsCredentialsFromASet() throws Exception {
        write("1", "2");
        OdinRefreshConfiguration config = new OdinRefreshConfiguration(retriever, 600);
        // The provider and the rotating credentials take the highest serial, 2, while
        // SimpleOdinAWSCredentials given serial 1 stays on that serial.
        AWSCredentials latest = new OdinAWSCredentialsProvider(SET, config).getCredentials();
        assertEquals("AKID2", latest.getAWSAccessKeyId());
        assertEquals("secret2", latest.getAWSSecretKey());
        assertEquals("AKID1", new SimpleOdinAWSCredentials(SET, 1, retriever).getAWSAccessKeyId());
        assertEquals("secret2", new OdinAWSCredentials(SET, config).getAWSSecretKey());
    }

    @Test
    void refreshPicksUpANewSerialAndKeepsTheOldPairOnFailure() throws Exception {
        // A thread-safe list, because the status callback may run on another thread while the test
        // thread reads it.
        List<OdinRefreshStatus> seen = new CopyOnWriteArrayList<>();
        OdinRefreshConfiguration config = new OdinRefreshConfiguration(retriever, 1);
        OdinAWSCredentials rotating = new OdinAWSCredentials(SET, config);
        OdinAWSCredentialsProvider provider = new OdinAWSCredentialsProvider(SET, config, seen::add);
        assertEquals("AKID1", provider.getCredentials().getAWSAccessKeyId());

        write("1", "2");
        // Waits until the latest status reports serial 2 before checking that the provider
        // switched to it.
        waitFor(() -> !seen.isEmpty() && seen.get(seen.size() - 1).getCurrentSerial() == 2);
        assertEquals("AKID2", provider.getCredentials().getAWSAccessKeyId());
        waitFor(() -> rotating.getAWSAccessKeyId().equals("AKID2"));

        write();
        int before = seen.size();
        // Waits for a status that arrives after the file was emptied and reports a failure.
        waitFor(() -> seen.size() > before && !seen.get(seen.size() - 1).didSucceed());
        // After the failed refresh, the status still reports serial 2 and the provider keeps the
        // old pair.
        assertEquals(2, seen.get(seen.size() - 1).getCurrentSerial());
        assertEquals("secret2", provider.getCredentials().getAWSSecretKey());
        // An explicit refresh against the empty set does not throw, and secret2 stays in place.
        provider.refresh();
        assertEquals("secret2", provider.getCredentials().getAWSSecretKey());
    }

    /**
     * Polls up to 50 times at 100 ms, about five seconds, then asserts once more so that a timeout
     * fails the test instead of passing silently.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void inProcessMockDaemonForCallersTests() throws Exception {
        MockOdinDaemonConnection mock = new MockOdinDaemonConnection();
        // The base class helpers fill an in-process mock connection with serial 5, so no daemon or
        // file is involved.
        addPrincipalToMaterialSet("AKIDMOCK", mock, SET, 5);
        addCredentialToMaterialSet("mock-secret", mock, SET, 5);
        AWSCredentials creds = new SimpleOdinAWSCredentials(SET, new OdinMaterialRetriever(mock));
        assertEquals("AKIDMOCK", creds.getAWSAccessKeyId());
        assertEquals("mock-secret", creds.getAWSSecretKey());
    }

    @Test
    void errorPaths() throws Exception {
        MockOdinDaemonConnection mock = new MockOdinDaemonConnection();
        // A set holding only an EC key pair cannot be turned into access-key credentials, and
        // asking it for a Principal fails with the set named in the cause.
        addKeyPairToMaterialSet(KeyPairGenerator.getInstance("EC").generateKeyPair(), mock, "keys", 1);
        OdinMaterialRetriever mockRetriever = new OdinMaterialRetriever(mock);
        assertThrows(IllegalArgumentException.class, () -> new SimpleOdinAWSCredentials("keys", mockRetriever));
        RuntimeException missingType = assertThrows(RuntimeException.class, () -> mockRetriever.retrieve("keys", MaterialType.Principal));
        assertTrue(missingType.getCause().getMessage().contains("Cannot find material 'keys"), missingType.getCause().toString());

        OdinRefreshConfiguration config = new OdinRefreshConfiguration(retriever, 600);
        // By default a provider for an unknown set fails at construction; passing false as the
        // third argument moves the IllegalStateException to getCredentials.
        assertThrows(IllegalStateException.class, () -> new OdinAWSCredentialsProvider("no.such.set", config));
        OdinAWSCredentialsProvider lenient = new OdinAWSCredentialsProvider("no.such.set", config, false);
        assertThrows(IllegalStateException.class, lenient::getCredentials);
    }
}
