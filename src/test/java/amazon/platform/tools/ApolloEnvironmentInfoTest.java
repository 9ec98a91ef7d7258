/*
 * Tests how environment info is read from a manifest under the environment root. The root comes
 * only from an overridden env-dir hook, with the user dir hidden. The manifest yields stage,
 * deployment id and per-configuration maps, including quoted lists and "~~~" ranges. With no root
 * at all, construction is refused.
 */
package amazon.platform.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApolloEnvironmentInfoTest {

    /** The no-argument constructor, as main uses it, with the environment root given by the variable. */
    private static ApolloEnvironmentInfo fromVariable(String root) throws Exception {
        return new ApolloEnvironmentInfo() {
            // Returning null for the user dir leaves the env-dir value as the only possible root.
            @Override protected String getUserDir() { return null; }
            @Override protected String getEnvDir() { return root; }
        };
    }

    @Test
    void readsManifestUnderTheEnvironmentRoot(@TempDir Path root) throws Exception {
        Files.createDirectories(root.resolve("Apollo"));
        Files.writeString(root.resolve("Apollo/Manifest"), String.join("\n",
            "environment: environmentAlias = Svc",
            "    stage = Prod",
            "deployment:",
            "    deploymentId = 7",
            "configurations:",
            "    setList = \"A\" \"B\"",
            "OCF.A:",
            "    ports = \"1\" \"2\"",
            "    range = \"10~~~20\"",
            ""));

        ApolloEnvironmentInfo info = fromVariable(root.toString());

        assertEquals(root.toString(), info.getActualRoot());
        // getRoot is a fixed path built from the environment alias, while getActualRoot is the
        // directory actually read.
        assertEquals("/apollo/env/Svc", info.getRoot());
        assertEquals("Prod", info.getStage());
        assertEquals("7", info.getDeploymentId());
        Map ocf = info.getOperationalConfiguration();
        assertEquals(List.of("1", "2"), ((Map) ocf.get("A")).get("ports"));
        // "10~~~20" becomes a range with bounds 10 and 20.
        assertEquals(new ApolloEnvironmentInfo.ValueRange("10", "20"), ((Map) ocf.get("A")).get("range"));
        // setList names B, but B has no section, so no map exists for it.
        assertEquals(null, ocf.get("B"));
    }

    @Test
    void noRootAtAllIsRefused() {
        assertThrows(ApolloEnvironmentInfo.EnvironmentRootUndefinedException.class, () -> fromVariable(null));
    }
}
