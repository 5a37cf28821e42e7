/*
 * Checks that ChineseLoginPatcher.apply rewrites a JAR so that it holds exactly one
 * com/mes/util/Base64Utils.class, taken from the patch build. It covers both cases: the input
 * already has that entry, or it lacks it. Each test builds its input with TestJars.make in a
 * TemporaryFolder. It runs the patcher with a work folder and System.out as the log, then reads
 * the result back entry by entry with ZipInputStream.
 */
package com.zalravio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChineseLoginPatcherTest {

    /**
     * The copy that TestJars.make adds under this name holds only its own name as content, so a
     * byte-for-byte match with the compiled file proves the entry was replaced.
     */
    private static final String TARGET = "com/mes/util/Base64Utils.class";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void replacesExistingClassWithWorkingUtf8Base64() throws Exception {
        File jar = TestJars.make(tmp.newFile("app.jar"), "demo.Hello", TARGET);
        File work = tmp.newFolder("work");

        // The second argument is null in both tests. The returned file is the patched JAR, and the
        // compiled class is expected under work/patch-classes.
        File patched = ChineseLoginPatcher.apply(jar, null, work, System.out::println);

        byte[] compiled = Files.readAllBytes(new File(work, "patch-classes/" + TARGET).toPath());
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(patched))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
                if (TARGET.equals(e.getName())) {
                    // readAll stops at the end of the current entry, because ZipInputStream.read
                    // returns -1 there, so only this entry's bytes are compared.
                    assertArrayEquals(compiled, readAll(zip));
                }
            }
        }
        // Counting makes the test fail if the class is appended a second time instead of replacing
        // the old entry.
        assertEquals(1, names.stream().filter(TARGET::equals).count());

        // The null parent loader keeps the test classpath out, so the class and everything it
        // needs must load from the patched JAR.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{patched.toURI().toURL()}, null)) {
            Method getBase64 = loader.loadClass("com.mes.util.Base64Utils").getMethod("getBase64", String.class);
            // Base64 of "a" is "YQ==", and the expected result has each '=' percent-encoded as
            // %3D. A null argument must give an empty string.
            assertEquals("YQ%3D%3D", getBase64.invoke(null, "a"));
            assertEquals("", getBase64.invoke(null, (Object) null));
        }
    }

    @Test
    public void appendsMissingClassAndKeepsOtherEntries() throws Exception {
        File jar = TestJars.make(tmp.newFile("app.jar"), "demo.Hello");

        File patched = ChineseLoginPatcher.apply(jar, null, tmp.newFolder("work"), System.out::println);

        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(patched))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        // The order is checked too: the manifest and Hello entries keep their places, and the
        // missing class is appended last.
        assertEquals(Arrays.asList("META-INF/MANIFEST.MF", TestJars.HELLO_ENTRY, TARGET), names);
    }

    private static byte[] readAll(ZipInputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
