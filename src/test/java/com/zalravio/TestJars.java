/*
 * Writes small JAR files for tests. Each one starts with the demo/Hello.class bytes taken from the
 * test classpath, has an optional manifest naming a main class, and can carry extra entries whose
 * content is their own name.
 */
package com.zalravio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** 测试辅助：生成含 demo/Hello.class 的小 JAR */
final class TestJars {

    static final String HELLO_ENTRY = "demo/Hello.class";

    private TestJars() {
    }

    /** mainClass 为 null 时不写清单；extraEntries 各以其名字为内容写入 */
    static File make(File jar, String mainClass, String... extraEntries) throws IOException {
        // Creating the parent folders lets callers pass nested paths such as in/app.jar.
        jar.getParentFile().mkdirs();
        // The constructor that takes a Manifest writes META-INF/MANIFEST.MF as the first entry.
        // The patcher test relies on this order.
        try (JarOutputStream out = mainClass == null
                ? new JarOutputStream(new FileOutputStream(jar))
                : new JarOutputStream(new FileOutputStream(jar), manifest(mainClass))) {
            out.putNextEntry(new JarEntry(HELLO_ENTRY));
            // The compiled demo.Hello class must be on the test classpath, since a missing
            // resource gives a null stream here.
            try (InputStream in = TestJars.class.getResourceAsStream("/" + HELLO_ENTRY)) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            for (String name : extraEntries) {
                out.putNextEntry(new JarEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return jar;
    }

    private static Manifest manifest(String mainClass) {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Main-Class is what Launch4jHelper.readMainClass is expected to return for this JAR.
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        return mf;
    }
}
