/*
 * Exercises Launch4jHelper with the project root as its tool root, so convert uses the launch4j
 * folder found there. The tests cover four cases: wrapping a JAR into an EXE with its .l4j.ini,
 * building from a non-ASCII path through a temporary workspace, the XML that createConfig writes,
 * and reading Main-Class from a manifest. Every input JAR comes from TestJars.make inside a
 * TemporaryFolder.
 */
package com.zalravio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Launch4jHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Tool root of the tests: the project root, whose launch4j/ is the stand-in. */
    private final Launch4jHelper helper = new Launch4jHelper(new File(System.getProperty("user.dir")));

    @Test
    public void convertWrapsPatchedJarIntoExeAndWritesIni() throws Exception {
        File jar = TestJars.make(tmp.newFile("app.jar"), "demo.Hello");
        Launch4jHelper.ConvertOptions options = new Launch4jHelper.ConvertOptions();
        options.jarFile = jar;
        options.outputExe = new File(tmp.getRoot(), "out/app.exe");
        options.mainClass = "demo.Hello";
        options.fileEncoding = "UTF-8";

        // The test never sets patchChineseLogin, yet the patched Base64Utils class is expected
        // inside the EXE.
        File exe = helper.convert(options, System.out::println);

        byte[] bytes = Files.readAllBytes(exe.toPath());
        // An EXE begins with the DOS "MZ" header. ZipFile can still open it because the JAR is
        // wrapped after the header and zip readers locate entries from the end of the file.
        assertArrayEquals(new byte[]{'M', 'Z'}, Arrays.copyOf(bytes, 2));
        try (ZipFile zip = new ZipFile(exe)) {
            assertNotNull(zip.getEntry(TestJars.HELLO_ENTRY));
            assertNotNull(zip.getEntry("com/mes/util/Base64Utils.class"));
        }
        String ini = new String(Files.readAllBytes(new File(exe.getParentFile(), "app.l4j.ini").toPath()),
                StandardCharsets.US_ASCII);
        assertTrue(ini.contains("-Dfile.encoding=UTF-8"));
    }

    @Test
    public void nonAsciiPathsBuildInTempWorkspaceAndCopyBack() throws Exception {
        File dir = tmp.newFolder("中文目录");
        Launch4jHelper.ConvertOptions options = new Launch4jHelper.ConvertOptions();
        options.jarFile = TestJars.make(new File(dir, "in/app.jar"), "demo.Hello");
        options.outputExe = new File(dir, "out/app.exe");
        options.mainClass = "demo.Hello";
        // dontWrapJar keeps the JAR out of the EXE, so a copy must appear next to it as
        // out/app.jar. Patching is switched off so the run only exercises the workspace path.
        options.dontWrapJar = true;
        options.patchChineseLogin = false;
        // Snapshot of the zalravio-build-* folders in the temp directory. Equality after convert
        // shows that the workspace was removed.
        List<String> before = workspaces();

        helper.convert(options, System.out::println);

        assertTrue(options.outputExe.isFile());
        assertTrue(new File(dir, "out/app.jar").isFile());
        assertEquals(before, workspaces());
        // The EXE starts the JAR copied beside it, not the workspace's input.jar
        String exe = new String(Files.readAllBytes(options.outputExe.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(exe.contains("app.jar"));
        assertFalse(exe.contains("input.jar"));
    }

    @Test
    public void configWritesEncodingOptionsClassPathAndIcon() throws Exception {
        Launch4jHelper.ConvertOptions options = new Launch4jHelper.ConvertOptions();
        options.jarFile = new File(tmp.getRoot(), "app.jar");
        options.outputExe = new File(tmp.getRoot(), "app.exe");
        options.iconFile = tmp.newFile("app.ico");

        // With fileEncoding and mainClass unset, the config must contain the zh and CN locale
        // options and an icon element, but no classPath element.
        String gbk = config(options);
        assertTrue(gbk.contains("<opt>-Duser.language=zh</opt>"));
        assertTrue(gbk.contains("<opt>-Duser.country=CN</opt>"));
        assertTrue(gbk.contains("<icon>"));
        assertFalse(gbk.contains("<classPath>"));

        // Setting fileEncoding to "system" must drop every -D option, and a set mainClass must
        // appear as its own element.
        options.fileEncoding = "system";
        options.mainClass = "demo.Hello";
        String system = config(options);
        assertFalse(system.contains("-D"));
        assertTrue(system.contains("<mainClass>demo.Hello</mainClass>"));
    }

    @Test
    public void readMainClassFromManifest() throws Exception {
        assertEquals("demo.Hello", Launch4jHelper.readMainClass(TestJars.make(tmp.newFile("a.jar"), "demo.Hello")));
        // A JAR built without a manifest must yield an empty string, not null.
        assertEquals("", Launch4jHelper.readMainClass(TestJars.make(tmp.newFile("b.jar"), null)));
    }

    private String config(Launch4jHelper.ConvertOptions options) throws Exception {
        return new String(Files.readAllBytes(helper.createConfig(options).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * File.list returns null if the temp directory cannot be read. Falling back to an empty list
     * keeps the before/after comparison working.
     */
    private static List<String> workspaces() {
        String[] names = new File(System.getProperty("java.io.tmpdir"))
                .list((d, name) -> name.startsWith("zalravio-build-"));
        return names == null ? Collections.emptyList() : Arrays.asList(names);
    }
}
