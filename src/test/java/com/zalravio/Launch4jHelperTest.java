package com.zalravio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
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

        File exe = helper.convert(options, System.out::println);

        byte[] bytes = Files.readAllBytes(exe.toPath());
        assertArrayEquals(new byte[]{'M', 'Z'}, Arrays.copyOf(bytes, 2));
        try (ZipFile zip = new ZipFile(exe)) {
            assertNotNull(zip.getEntry(TestJars.HELLO_ENTRY));
            assertNotNull(zip.getEntry("com/mes/util/Base64Utils.class"));
        }
        String ini = new String(Files.readAllBytes(new File(exe.getParentFile(), "app.l4j.ini").toPath()),
                StandardCharsets.US_ASCII);
        assertTrue(ini.contains("-Dfile.encoding=UTF-8"));
    }
}
