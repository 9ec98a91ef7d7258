/*
 * Tests the configuration library end to end. Layered config files are written under a temporary
 * root, and the validator and dumper run as separate JVMs. Other tests cover an Ant task that
 * copies package config, typed lookups and runtime inserts on the static AppConfig, domain and
 * realm key precedence, and objects built from config and reached through JNDI. AppConfig is
 * process-wide state, so it is destroyed around every test and each test initializes it anew. File
 * writing and child-process launching are shared helpers.
 */
package amazon.platform.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amazon.platform.config.instance.AppConfigInitialContextFactory;
import amazon.platform.config.instance.InstanceFactories;
import amazon.platform.config.instance.InstanceFactoryFactory;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppConfigTest {

    /**
     * JUnit gives each test a fresh directory, so files written by one test are never seen by the
     * next.
     */
    @TempDir Path root;

    /**
     * Destroying both before and after each test means no test sees a tree built by an earlier
     * test, even one from another class in the same JVM.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        AppConfig.destroy();
    }

    /**
     * Missing parent directories are created so nested config paths can be written directly, and
     * Files.writeString replaces any existing file, which lets a test rewrite a layer.
     */
    private Path write(String relative, String text) throws IOException {
        Path file = root.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return file;
    }

    /**
     * Builds three layers: global, the appgroup "grp" and the app "app". The four "who" keys
     * differ only in their domain.realm prefix, where "*" matches any value, so lookups show which
     * prefix wins. The "path" value carries macros, and "^$" is meant to stay a literal "$" after
     * expansion, as a later test expects.
     */
    private void layout() throws IOException {
        write("brazil-config/global/a.cfg", String.join("\n",
            "*.*.who = everyone;",
            "*.r1.who = realm;",
            "d1.*.who = domain;",
            "d1.r1.who = both;",
            "*.*.list = (a, b);",
            "*.*.count = 7;",
            "*.*.ratio = 0.5;",
            "*.*.flag = yes;",
            "*.*.word = abc;",
            "*.*.when = 2026-01-02;",
            "*.*.path = \"$appName/$domain/$realm/^$HOME/$\";",
            "*.*.map = { k = v; };",
            "*.*.FLRealmSet.ValidRealms = (r1, r2);",
            ""));
        // "+=" appends to the global list, so the merged value becomes (a, b, c).
        write("brazil-config/appgroup/grp.cfg", "*.*.list += (c);\n");
        // The app layer overrides the global count of 7, so lookups return 8.
        write("brazil-config/app/app.cfg", "*.*.count = 8;\n");
    }

    /**
     * Launches the main class in a child JVM with the same java binary and classpath, so its exit
     * status can be checked without ending the test JVM. Standard output is read to its end before
     * standard error, and waitFor runs only after both streams are drained.
     */
    private static ProcessResult run(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new ProcessResult(p.waitFor(), out, err);
    }

    record ProcessResult(int code, String out, String err) { }

    @Test
    void validatorNamesFailedFilesAndLines() throws Exception {
        // The good file nests a list inside a map. The bad file fails on its second line, where "=
        // =" appears.
        Path good = write("good.cfg", "*.*.a = { b = (1, 2); };\n");
        Path bad = write("bad.cfg", "*.*.a = 1;\n*.*.b = = 2;\n");
        // The expected result is exit code 1, a summary on stdout naming the single failed file,
        // and on stderr the file path with line number 2.
        ProcessResult r = run("amazon.platform.config.ConfigFileValidator", good.toString(), bad.toString());
        assertEquals(1, r.code());
        assertTrue(r.out().contains("The following 1 file(s) failed\n" + bad), r.out());
        assertTrue(r.err().contains("In file " + bad + ": parse error at line number 2"), r.err());
    }

    /**
     * Passing the dumper's output back through PropertyListParser proves that the dump is itself
     * valid config syntax. It also checks that overridden, merged and injected values survive: the
     * d1.r1 entry, the appended list and the appgroup key.
     */
    @Test
    void dumperPrintsEffectiveConfigurationThatParsesAgain() throws Exception {
        layout();
        Path override = write("override.cfg", "*.*.count = 9;\n");
        ProcessResult r = run("amazon.platform.config.ConfigDumper", "--root=" + root, "--app=app", "--appgroup=grp",
            "--domain=d1", "--realm=r1", "--override=" + override);
        assertEquals(0, r.code(), r.err());
        // Each override file appears under a "# From file:" header, followed by its entries.
        assertTrue(r.out().contains("# From file: " + override + "\n*.*.count = 9;"), r.out());
        Map<String, Object> dumped = new java.util.HashMap<>();
        for (Object pair : PropertyListParser.parseStream(new StringReader(r.out()), "dump")) {
            dumped.put(((Pair) pair).key, ((Pair) pair).value);
        }
        assertEquals("both", dumped.get("d1.r1.who"));
        assertEquals(List.of("a", "b", "c"), dumped.get("*.*.list"));
        assertEquals("grp", dumped.get("*.*.appgroup"));
        assertFalse(dumped.containsKey("d2.*.who"));
    }

    @Test
    void antTaskCopiesPackageConfig() throws Exception {
        write("pkg/brazil-config/app/app.cfg", "*.*.x = 1;\n");
        Path out = root.resolve("out");
        Path build = write("build.xml", "<project default='c'>"
            + "<property name='brazil.package.Pkg-1.0.base.dir' location='" + root.resolve("pkg") + "'/>"
            + "<taskdef name='brazilconfig' classname='amazon.platform.config.BrazilConfigTask'/>"
            + "<target name='c'><brazilconfig dir='" + out + "'><package name='Pkg'/></brazilconfig></target>"
            + "</project>");
        Project project = new Project();
        project.init();
        ProjectHelper.configureProject(project, build.toFile());
        project.executeTarget("c");
        assertEquals("*.*.x = 1;\n", Files.readString(out.resolve("brazil-config/app/app.cfg")));
    }

    @Test
    void programSetupAndLookups() throws Exception {
        // Any lookup before initialization fails with this fixed message.
        AppConfigException before = assertThrows(AppConfigException.class, () -> AppConfig.findString("who"));
        assertEquals("AppConfig not initialized yet", before.getMessage());
        layout();
        AppConfigHelper helper = new AppConfigHelper();
        helper.setAppGroup("grp");
        helper.setAppName("app");
        helper.setRoot(root.toString());
        helper.setDomain("prod");
        helper.setRealm("r1");
        // Domain "prod" matches no d1 key and realm "r1" matches "*.r1", so "who" resolves to
        // "realm" rather than the wildcard "everyone".
        helper.initialize();

        assertEquals("realm", AppConfig.findString("who"));
        assertEquals(8, AppConfig.findInteger("count"));
        // Range checks are inclusive bounds around the value, and 8 lies inside 1..10.
        assertEquals(8, AppConfig.findInteger("count", 1, 10));
        assertEquals(8L, AppConfig.findLong("count", 1L, 10L));
        assertEquals(3, AppConfig.findInteger("missing", 3));
        assertEquals(0.5, AppConfig.findDouble("ratio", 0.0, 1.0));
        assertTrue(AppConfig.findBoolean("flag"));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-01-02"), AppConfig.findDate("when", "yyyy-MM-dd"));
        assertEquals(new Vector<>(List.of("a", "b", "c")), AppConfig.findVector("list"));
        assertEquals(Map.of("k", "v"), AppConfig.findMap("map"));
        assertEquals(Map.of("map", Map.of("k", "v")), AppConfig.findObjects("map"));
        assertTrue(AppConfig.isProduction());
        assertEquals("r1", AppConfig.getRealm().name());
        // Only entries that apply to the current domain and realm are dumped, so the d1 lines are
        // left out.
        String whoDump = AppConfig.dumpConfig("who");
        assertTrue(whoDump.contains("*.r1.who = realm;") && whoDump.contains("*.*.who = everyone;"), whoDump);
        assertFalse(whoDump.contains("d1."), whoDump);

        List<String> changes = new ArrayList<>();
        // The listener fires once per insert. The second insertString produces "hi there", which
        // the lookup and the recorded change both show.
        AppConfig.addUpdateListener("greeting", v -> changes.add(v.getKey() + "=" + v.getStringValue()));
        AppConfig.insertString("greeting", "hi");
        AppConfig.insertString("greeting", " there");
        // The inserted count does not replace the app file's 8, as the assertion below shows.
        AppConfig.insertInteger("count", 1);
        // Defaults add "extra", which no file defines, and put "z" in front of the file list,
        // giving (z, a, b, c).
        AppConfig.loadDefaultConfig("list = (z); extra = e;", "defaults");
        assertEquals("hi there", AppConfig.findString("greeting"));
        assertEquals(List.of("greeting=hi", "greeting=hi there"), changes);
        assertEquals(8, AppConfig.findInteger("count"));
        assertEquals(List.of("z", "a", "b", "c"), AppConfig.findVector("list"));
        assertEquals("e", AppConfig.findString("extra"));
        // Initializing a second time without destroy is rejected.
        assertThrows(AppConfigException.class, () -> AppConfig.initialize("app", "grp", new String[0]));
    }

    @Test
    void lazySetupBuildsOneTreeForConcurrentLookups() throws Exception {
        layout();
        AppConfigHelper helper = new AppConfigHelper();
        helper.setAppName("app");
        helper.setRoot(root.toString());
        helper.setDomain("prod");
        helper.setRealm("r1");
        ExecutorService pool = Executors.newFixedThreadPool(8);
        CountDownLatch start = new CountDownLatch(1);
        List<Future<String>> lookups = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            lookups.add(pool.submit(() -> {
                start.await();
                return AppConfig.findString("who");
            }));
        }
        start.countDown();
        for (Future<String> lookup : lookups) {
            assertEquals("realm", lookup.get());
        }
        pool.shutdown();
    }

    @Test
    void keyPrecedenceMacrosAndArguments() throws Exception {
        layout();
        // The empty string is skipped. "--verbose" with no value becomes "true", and "--word=(x,
        // y)" is parsed as a list that replaces the file's "abc".
        AppConfig.initialize("app", "grp", new String[] {"--root=" + root, "--domain=d1", "--realm=r2", "",
            "--verbose", "--word=(x, y)"});
        // At d1/r2 the keys "d1.r1" and "*.r1" do not apply, so "d1.*" wins over "*.*".
        assertEquals("domain", AppConfig.findString("who"));
        // Trace: $appName→app, $domain→d1, $realm→r2, "^$HOME" keeps a literal "$HOME", and the
        // trailing lone "$" stays as it is.
        assertEquals("app/d1/r2/$HOME/$", AppConfig.findString("path"));
        assertEquals("true", AppConfig.findString("verbose"));
        assertEquals(List.of("x", "y"), AppConfig.findVector("word"));
        assertEquals("d1", AppConfig.getDomain());
        AppConfig.destroy();

        layout();
        AppConfig.initialize("app", "grp", new String[] {"--root=" + root, "--domain=d2", "--realm=r1"});
        assertEquals("realm", AppConfig.findString("who"));
        AppConfig.destroy();
        // Realm r9 matches no realm-specific key, so the lookup falls back to "*.*". Because r9 is
        // not in ValidRealms (r1, r2), getRealm throws.
        AppConfig.initialize("app", "grp", new String[] {"--root=" + root, "--domain=d2", "--realm=r9"});
        assertEquals("everyone", AppConfig.findString("who"));
        assertThrows(AppConfigException.class, AppConfig::getRealm);
    }

    @Test
    void typedConversionErrors() throws Exception {
        layout();
        AppConfig.initialize("app", "grp", new String[] {"--root=" + root});
        // "abc" cannot convert to an integer, boolean or date. Count 8 falls outside the range
        // 1..5.
        assertThrows(AppConfigException.class, () -> AppConfig.findInteger("word"));
        assertThrows(AppConfigException.class, () -> AppConfig.findInteger("count", 1, 5));
        assertThrows(AppConfigException.class, () -> AppConfig.findBoolean("word"));
        assertThrows(AppConfigException.class, () -> AppConfig.findDate("word", "yyyy-MM-dd"));
        // A list value gives null from findString rather than a converted string.
        assertNull(AppConfig.findString("list"));
        // A Long value is rendered as decimal text, while a plain Object is refused as a value
        // type.
        assertEquals("5", new ConfigValue("nothing", 5L).getStringValue());
        assertThrows(AppConfigException.class, () -> new ConfigValue("x", new Object()));
    }

    @Test
    void dumpedValuesQuoteWhatIsNotAWord() throws Exception {
        // Text that already reads as a bare word, dots included, is returned unquoted.
        assertEquals("abc.d", PropertyListParser.ensureConfigFormatOnWord("abc.d"));
        // Spaces, semicolons, quotes and newlines force quoting with escapes. Parsing the result
        // must return exactly the original text.
        String quoted = PropertyListParser.ensureConfigFormatOnWord("a b;\"c\"\n");
        assertEquals("a b;\"c\"\n", PropertyListParser.parseObject(quoted));
    }

    /**
     * The instance factories populate this bean through its setters and call start as its init
     * method. Being nested here, its private fields stay readable by the assertions.
     */
    public static class Bean {
        private String name;
        private Bean peer;
        private boolean started;
        public void setName(String name) { this.name = name; }
        public void setPeer(Bean peer) { this.peer = peer; }
        public void start() { started = true; }
    }

    @Test
    void instanceFactoriesBuildObjectsFromConfig() throws Exception {
        String bean = Bean.class.getName();
        write("brazil-config/app/app.cfg", String.join("\n",
            "*.*.beans.one = { valueClass = " + bean + "; name = first; peer = @beans.shared; valueInitMethod = start; };",
            "*.*.beans.shared = { valueClass = " + bean + "; name = shared; valueScope = singleton; };",
            "*.*.beans.local = { valueClass = " + bean + "; name = local; };",
            ""));
        AppConfig.initialize("app", "grp", new String[] {"--root=" + root});
        // Factory caches are cleared before the first lookup, so this test's definitions are read
        // fresh.
        InstanceFactoryFactory.clearAllFactories();

        Bean one = (Bean) InstanceFactories.getInstance("beans.one");
        assertEquals("first", one.name);
        assertTrue(one.started);
        assertEquals("shared", one.peer.name);
        // Singleton scope returns the same object every time, while the default scope used by
        // "local" builds a new one on each call.
        assertSame(InstanceFactories.getInstance("beans.shared"), InstanceFactories.getInstance("beans.shared"));
        assertNotSame(InstanceFactories.getInstance("beans.local"), InstanceFactories.getInstance("beans.local"));

        Hashtable<String, Object> env = new Hashtable<>();
        // This context factory resolves JNDI names through the same config, so a missing key
        // surfaces as a NamingException.
        env.put(Context.INITIAL_CONTEXT_FACTORY, AppConfigInitialContextFactory.class.getName());
        assertEquals("local", ((Bean) new InitialContext(env).lookup("beans.local")).name);
        assertThrows(javax.naming.NamingException.class, () -> new InitialContext(env).lookup("beans.none"));
    }
}
