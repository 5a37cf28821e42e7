/*
 * Builds a copy of a JAR in which com/mes/util/Base64Utils.class is replaced by a class compiled
 * on the spot from the embedded source. apply first calls compilePatchClass, which writes the
 * source under workDir/patch-src and runs the external javac into workDir/patch-classes. It then
 * calls replaceClassInJar, which streams every entry of the source JAR into
 * workDir/patched-input.jar and substitutes the compiled bytes for the target entry. If the source
 * JAR has no such entry, the output is rewritten once more with the class appended. Every
 * intermediate file lives under workDir, so each run overwrites the previous run's files.
 */
package com.zalravio;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * 向 JAR 注入中文登录补丁类 com.mes.util.Base64Utils
 *
 * 注入的类实现 Base64 编码并做 URLEncoder。
 */
public class ChineseLoginPatcher {

    /**
     * Serves both as the JAR entry name and, with the separator swapped, as the path javac
     * produces under patch-classes, so it must match the package and class name in PATCH_SOURCE.
     */
    private static final String TARGET_ENTRY = "com/mes/util/Base64Utils.class";

    /**
     * The compiled getBase64 returns "" for null, and otherwise Base64-encodes the UTF-8 bytes and
     * URL-encodes the result, e.g. "a" becomes "YQ==" and then "YQ%3D%3D".
     */
    private static final String PATCH_SOURCE =
        "package com.mes.util;\n"
            + "\n"
            + "import java.net.URLEncoder;\n"
            + "import java.nio.charset.StandardCharsets;\n"
            + "import java.util.Base64;\n"
            + "\n"
            + "public class Base64Utils {\n"
            + "    public static String getBase64(String str) {\n"
            + "        if (str == null) {\n"
            + "            return \"\";\n"
            + "        }\n"
            + "        String encoded = Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));\n"
            + "        try {\n"
            + "            return URLEncoder.encode(encoded, \"UTF-8\");\n"
            + "        } catch (Exception e) {\n"
            + "            return encoded;\n"
            + "        }\n"
            + "    }\n"
            + "}\n";

    private ChineseLoginPatcher() {
    }

    /** 注入补丁并返回带补丁的临时 JAR */
    public static File apply(File sourceJar, File outputJar, File workDir, Launch4jHelper.LogCallback log)
            throws IOException, InterruptedException {
        // The source JAR must exist before any work is done; workDir is created on demand.
        if (!sourceJar.exists()) {
            throw new IOException("JAR 不存在: " + sourceJar.getAbsolutePath());
        }
        if (!workDir.exists() && !workDir.mkdirs()) {
            throw new IOException("无法创建补丁目录: " + workDir.getAbsolutePath());
        }

        File classFile = compilePatchClass(workDir, log);
        File patchedJar = new File(workDir, "patched-input.jar");
        // The result always has the fixed name patched-input.jar inside workDir, and that path is
        // what apply returns.
        replaceClassInJar(sourceJar, patchedJar, TARGET_ENTRY, classFile, log);
        log.log("中文登录补丁已注入: " + TARGET_ENTRY);
        return patchedJar;
    }

    private static File compilePatchClass(File workDir, Launch4jHelper.LogCallback log)
            throws IOException, InterruptedException {
        File srcDir = new File(workDir, "patch-src/com/mes/util");
        if (!srcDir.exists() && !srcDir.mkdirs()) {
            throw new IOException("无法创建目录: " + srcDir.getAbsolutePath());
        }
        File javaFile = new File(srcDir, "Base64Utils.java");
        // Written as UTF-8 to match the -encoding UTF-8 flag passed to javac below.
        try (OutputStreamWriter writer = new OutputStreamWriter(
                new FileOutputStream(javaFile), StandardCharsets.UTF_8)) {
            writer.write(PATCH_SOURCE);
        }

        File classOut = new File(workDir, "patch-classes");
        if (!classOut.exists() && !classOut.mkdirs()) {
            throw new IOException("无法创建目录: " + classOut.getAbsolutePath());
        }

        log.log("正在编译中文登录补丁...");
        // Requires javac on the PATH; -source/-target 1.8 keep the class loadable on a Java 8
        // runtime.
        ProcessBuilder pb = new ProcessBuilder(
                "javac", "-encoding", "UTF-8",
                "-source", "1.8", "-target", "1.8",
                "-d", classOut.getAbsolutePath(),
                javaFile.getAbsolutePath());
        // Merging stderr into stdout puts the compiler diagnostics in the single stream read
        // below, so they can be shown in the failure message.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        // The output is drained before waiting, so the child cannot stall on a full pipe buffer
        // while this thread is blocked in waitFor.
        String output = readProcessOutput(process.getInputStream());
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("编译补丁超时");
        }
        if (process.exitValue() != 0) {
            throw new IOException("编译补丁失败（请确认本机已安装 JDK 且 javac 可用）:\n" + output);
        }

        // javac -d lays classes out by package, e.g. patch-classes/com/mes/util/Base64Utils.class.
        File classFile = new File(classOut, TARGET_ENTRY.replace('/', File.separatorChar));
        if (!classFile.exists()) {
            throw new IOException("补丁 class 未生成: " + classFile.getAbsolutePath());
        }
        return classFile;
    }

    private static void replaceClassInJar(File sourceJar, File targetJar, String entryName,
                                          File replacementClass, Launch4jHelper.LogCallback log)
            throws IOException {
        // Stays false unless some entry's name exactly matches entryName, which selects the append
        // pass below.
        boolean replaced = false;
        try (JarFile jar = new JarFile(sourceJar);
             JarOutputStream out = new JarOutputStream(new FileOutputStream(targetJar))) {
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.equals(entryName)) {
                    // The new entry carries no timestamp, so the output stream stamps it with the
                    // current time.
                    out.putNextEntry(new JarEntry(entryName));
                    try (InputStream in = new BufferedInputStream(new FileInputStream(replacementClass))) {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    out.closeEntry();
                    replaced = true;
                } else {
                    // A fresh entry drops the source's recorded sizes and compression method,
                    // letting the stream recompress with its defaults; only the name and a known
                    // time are kept.
                    JarEntry newEntry = new JarEntry(name);
                    // getTime returns -1 when the source entry has no time recorded; in that case
                    // the stream assigns the current time.
                    if (entry.getTime() >= 0) {
                        newEntry.setTime(entry.getTime());
                    }
                    out.putNextEntry(newEntry);
                    // Directory entries are written with no data.
                    if (!entry.isDirectory()) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        }
                    }
                    out.closeEntry();
                }
            }
        }
        // A JarOutputStream cannot append to an existing file, so the output is copied aside, read
        // back entry by entry, rewritten, and the class is added last.
        if (!replaced) {
            log.log("原 JAR 未找到 " + entryName + "，将追加补丁类");
            File appendTemp = new File(targetJar.getParentFile(), "patched-append.jar");
            copyFile(targetJar, appendTemp);
            try (JarFile jar = new JarFile(appendTemp);
                 JarOutputStream out = new JarOutputStream(new FileOutputStream(targetJar))) {
                byte[] buffer = new byte[8192];
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    // Entries in this pass keep only their names, so their original timestamps are
                    // not carried over.
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    if (!entry.isDirectory()) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        }
                    }
                    out.closeEntry();
                }
                out.putNextEntry(new ZipEntry(entryName));
                try (InputStream in = new BufferedInputStream(new FileInputStream(replacementClass))) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                out.closeEntry();
            }
            // This runs after the try block has closed the JarFile reading appendTemp.
            appendTemp.delete();
        }
    }

    /**
     * Overwrites target with a byte-for-byte copy of source.
     */
    private static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private static String readProcessOutput(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = is.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        // The process output is decoded with the platform default charset rather than UTF-8.
        return new String(bytes.toByteArray(), Charset.defaultCharset());
    }
}
