/*
 * Turns a runnable JAR into a Windows EXE by driving the external Launch4j tool, which it
 * downloads and unpacks on first use. convert runs a fixed sequence: an optional rewrite of the
 * JAR by ChineseLoginPatcher, then a copy into an ASCII-only temporary workspace when any involved
 * path has non-ASCII characters. It then writes a Launch4j XML config, runs the tool while
 * streaming its output to a LogCallback, copies the results back, and writes a .l4j.ini encoding
 * file beside the EXE. ConvertOptions carries every setting; convert works on copies, so the
 * caller's object keeps its values. Temporary directories are removed in a finally block whether
 * or not the build succeeds.
 */
package com.zalravio;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Launch4j 管理与转换辅助类（不依赖 Swing）。
 */
public class Launch4jHelper {

    /**
     * Default archive location; ensureLaunch4j uses it only when the launch4j.url system property
     * is unset.
     */
    private static final String LAUNCH4J_ZIP_URL =
            "https://downloads.sourceforge.net/project/launch4j/launch4j-3/3.50/launch4j-3.50-win32.zip";

    /**
     * Base directory handed to the patcher; launch4jDir is derived from it.
     */
    private final File toolRoot;
    /**
     * Install location of the tool; whether launch4j.exe exists inside it is the only test for
     * "installed".
     */
    private final File launch4jDir;

    /**
     * Builds paths only; nothing is created or checked on disk until ensureLaunch4j runs.
     */
    public Launch4jHelper(File toolRoot) {
        this.toolRoot = toolRoot;
        this.launch4jDir = new File(toolRoot, "launch4j");
    }

    /**
     * 从 Jar 包清单读取主类路径（属性 Main-Class）。
     * @return 含包名的类全限定名，无清单或无该属性时返回空字符串
     */
    public static String readMainClass(File jarFile) throws IOException {
        // A missing or non-JAR file raises IOException rather than returning an empty string.
        try (JarFile jar = new JarFile(jarFile)) {
            Manifest mf = jar.getManifest();
            if (mf == null) {
                return "";
            }
            String main = mf.getMainAttributes().getValue("Main-Class");
            // Trimming turns a manifest value like " com.a.Main " into "com.a.Main".
            return main == null ? "" : main.trim();
        }
    }

    // ==================== Launch4j 管理 ====================

    public interface LogCallback {
        /**
         * Called synchronously on the converting thread, once per status message and once per line
         * of Launch4j output.
         */
        void log(String message);
    }

    /**
     * 确保 Launch4j 已安装，未安装则下载解压。
     */
    public File ensureLaunch4j(LogCallback log) throws IOException {
        // The existence of this file alone short-circuits the method, so any directory already
        // holding launch4j.exe is accepted as an install.
        File exe = new File(launch4jDir, "launch4j.exe");
        if (exe.exists()) {
            return exe;
        }

        log.log("未检测到 Launch4j，正在下载...");
        // The directory is created only when missing, and failure aborts before anything is
        // downloaded.
        if (!launch4jDir.exists() && !launch4jDir.mkdirs()) {
            throw new IOException("无法创建目录: " + launch4jDir.getAbsolutePath());
        }

        // Fixed file name in the temp directory, so each download overwrites the previous one.
        File zipFile = new File(System.getProperty("java.io.tmpdir"), "launch4j-3.50-win32.zip");
        // The launch4j.url system property overrides the default source, for example to point at a
        // local mirror.
        downloadFile(System.getProperty("launch4j.url", LAUNCH4J_ZIP_URL), zipFile, log);
        unzip(zipFile, launch4jDir, log);

        // If the archive unpacked into a single launch4j folder holding the executable, its
        // contents are lifted one level so that exe resolves to launch4jDir/launch4j.exe.
        File nested = new File(launch4jDir, "launch4j");
        if (new File(nested, "launch4j.exe").exists()) {
            moveChildren(nested, launch4jDir);
            deleteDirectory(nested);
        }

        // Final check for archives whose layout matches neither the flat nor the nested case.
        if (!exe.exists()) {
            throw new IOException("Launch4j 解压后未找到 launch4j.exe，目录: "
                    + launch4jDir.getAbsolutePath());
        }
        log.log("Launch4j 已就绪: " + exe.getAbsolutePath());
        return exe;
    }

    // ==================== 转换 ====================

    public static class ConvertOptions {
        /**
         * Source JAR; convert dereferences it without a null check, so it must be set.
         */
        public File jarFile;
        /**
         * 最终输出 EXE 路径
         */
        public File outputExe;
        /**
         * Blank leaves the JAR manifest's Main-Class in charge, because createConfig then writes
         * no classPath element.
         */
        public String mainClass = "";
        public String appTitle = "Java Application";
        /**
         * Copied verbatim into the jre minVersion element.
         */
        public String minJreVersion = "1.8.0";
        /**
         * Used only when non-null and the file exists; otherwise no icon element is written and
         * the file is not copied to the workspace.
         */
        public File iconFile;
        /**
         * Written as-is into the headerType element of the config.
         */
        public String headerType = "gui";
        /**
         * When true, the JAR stays a separate file beside the EXE, and the config records only its
         * file name.
         */
        public boolean dontWrapJar = false;
        /**
         * 通过 JVM 参数和 .l4j.ini 强制 JVM 文件编码（如 GBK）
         */
        public String fileEncoding = "GBK";
        /**
         * 中文登录兼容补丁：打包前生成打过补丁的 JAR
         */
        public boolean patchChineseLogin = true;
    }

    /**
     * 执行转换，返回最终输出的 EXE 文件。
     */
    public File convert(ConvertOptions options, LogCallback log)
            throws IOException, InterruptedException {
        // Both stay null unless their step runs, which tells the finally block what to delete.
        File tempWorkDir = null;
        File patchWorkDir = null;
        try {
            // job is the working set of options, replaced step by step, while options keeps the
            // caller's paths for the final copy and the ini file.
            ConvertOptions job = options;

            // 0. 中文登录兼容补丁（在所有打包动作之前生成补丁 JAR）
            if (options.patchChineseLogin) {
                // The nanoTime suffix gives each run its own patch directory.
                patchWorkDir = new File(System.getProperty("java.io.tmpdir"),
                        "zalravio-patch-" + System.nanoTime());
                File patchedJar = ChineseLoginPatcher.apply(options.jarFile, toolRoot, patchWorkDir, log);
                // A copy, so the patched JAR path never reaches the caller's options object.
                job = copyOptions(options);
                job.jarFile = patchedJar;
                // 分离模式下把补丁 JAR 复制到输出目录，因为补丁目录随后会被清理
                if (options.dontWrapJar) {
                    File outDir = options.outputExe.getParentFile();
                    if (outDir != null && !outDir.exists() && !outDir.mkdirs()) {
                        throw new IOException("无法创建输出目录: " + outDir.getAbsolutePath());
                    }
                    // For example "app.jar" becomes "app-patched.jar", "App.JAR" becomes
                    // "App-patched.jar" (case-insensitive suffix check), and "tool" becomes
                    // "tool-patched.jar".
                    String jarName = options.jarFile.getName();
                    String baseName = jarName.toLowerCase().endsWith(".jar")
                            ? jarName.substring(0, jarName.length() - 4) + "-patched.jar"
                            : jarName + "-patched.jar";
                    File patchedOut = new File(outDir, baseName);
                    copyFile(patchedJar, patchedOut);
                    job.jarFile = patchedOut;
                    log.log("分离模式补丁 JAR: " + patchedOut.getAbsolutePath());
                }
                log.log("已启用中文登录兼容补丁（Base64 固定 UTF-8，对齐 Jeesite 后端）");
            }

            // 1. 处理路径中的中文/特殊字符（ASCII 临时工作区，改名 input.jar / output.exe；分离模式保留 JAR 名）
            if (needsAsciiWorkspace(job)) {
                log.log("检测到路径包含中文或非 ASCII 字符，已切换到临时目录打包...");
                // After this, job's JAR, output and icon all point into the temporary directory
                // under ASCII names.
                tempWorkDir = createAsciiWorkspace(job, log);
                job = workspaceOptions(tempWorkDir, job);
            } else {
                // Without a workspace, Launch4j writes straight to the final path, so its
                // directory must exist before the tool runs.
                File outDir = job.outputExe.getParentFile();
                if (outDir != null && !outDir.exists() && !outDir.mkdirs()) {
                    throw new IOException("无法创建输出目录: " + outDir.getAbsolutePath());
                }
            }

            // 2. 确保 Launch4j
            File launch4jExe = ensureLaunch4j(log);

            // 3. 生成配置文件
            File configXml = createConfig(job, tempWorkDir != null ? tempWorkDir : job.outputExe.getParentFile());
            // The config sits in the workspace when one is used, else beside the output EXE, where
            // it is left after the build.
            log.log("配置文件: " + configXml.getAbsolutePath());

            // 4. 执行打包
            log.log("正在生成 EXE，请稍候...");
            // Blocks until the tool exits; a nonzero code throws, and the finally block still
            // cleans up.
            int exitCode = runLaunch4j(launch4jExe, configXml, log);
            if (exitCode != 0) {
                throw new IOException("Launch4j 执行失败，退出码: " + exitCode
                        + "。若使用了图标，请确认图标文件有效，或尝试去掉图标后重试。");
            }

            // A zero exit code is not relied on alone; the output file must also exist.
            if (!job.outputExe.exists()) {
                throw new IOException("EXE 未生成，请查看上方日志");
            }

            // 5. 从 ASCII 工作区复制到用户指定的最终路径
            if (tempWorkDir != null) {
                // Taken from the caller's path, not the workspace, because this is where the user
                // wants the EXE.
                File finalDir = options.outputExe.getParentFile();
                if (finalDir != null && !finalDir.exists() && !finalDir.mkdirs()) {
                    throw new IOException("无法创建输出目录: " + finalDir.getAbsolutePath());
                }
                // job.outputExe is the workspace's output.exe; options.outputExe is the user's
                // chosen name.
                copyFile(job.outputExe, options.outputExe);
                log.log("已复制 EXE 到: " + options.outputExe.getAbsolutePath());
                // 分离模式（dontWrapJar）还需把 JAR 一起复制出来
                if (options.dontWrapJar) {
                    // The separate-mode EXE looks up the JAR by the name written into its config,
                    // so the copied name must equal job.jarFile's name: the "-patched" name when
                    // patched, the original name otherwise.
                    File finalJar;
                    if (options.patchChineseLogin) {
                        String jarName = options.jarFile.getName();
                        String baseName = jarName.toLowerCase().endsWith(".jar")
                                ? jarName.substring(0, jarName.length() - 4) + "-patched.jar"
                                : jarName + "-patched.jar";
                        finalJar = new File(finalDir, baseName);
                    } else {
                        finalJar = new File(finalDir, options.jarFile.getName());
                    }
                    // When patched, this lands on the same path step 0 already wrote and replaces
                    // it.
                    copyFile(job.jarFile, finalJar);
                    log.log("已复制 JAR 到: " + finalJar.getAbsolutePath());
                }
            }

            // 6. 生成 .l4j.ini 编码配置
            writeEncodingIni(options.outputExe, options.fileEncoding, log);

            // Returns the caller's path even when the EXE was built in the workspace.
            return options.outputExe;
        } finally {
            // Runs on success and on any exception, so the workspace and patch directories do not
            // outlive the call.
            if (tempWorkDir != null) {
                deleteDirectory(tempWorkDir);
                log.log("已清理临时目录");
            }
            if (patchWorkDir != null) {
                deleteDirectory(patchWorkDir);
            }
        }
    }

    /** 浅拷贝转换选项 */
    private static ConvertOptions copyOptions(ConvertOptions src) {
        // Shallow copy: the File references are shared, which is harmless because File objects are
        // immutable.
        ConvertOptions dst = new ConvertOptions();
        dst.jarFile = src.jarFile;
        dst.outputExe = src.outputExe;
        dst.mainClass = src.mainClass;
        dst.appTitle = src.appTitle;
        dst.minJreVersion = src.minJreVersion;
        dst.iconFile = src.iconFile;
        dst.headerType = src.headerType;
        dst.dontWrapJar = src.dontWrapJar;
        dst.fileEncoding = src.fileEncoding;
        dst.patchChineseLogin = src.patchChineseLogin;
        return dst;
    }

    /**
     * 生成 Launch4j 配置 XML。
     */
    public File createConfig(ConvertOptions options) throws IOException {
        // Public overload that writes the config beside the output EXE.
        return createConfig(options, options.outputExe.getParentFile());
    }

    private File createConfig(ConvertOptions options, File workDir) throws IOException {
        // Fixed name, so a rerun in the same directory overwrites the previous config.
        File configXml = new File(workDir, "launch4j-config.xml");

        // In separate mode Launch4j takes the JAR's runtime path relative to the EXE: its name,
        // since the JAR sits beside the EXE.
        String jarPath = options.dontWrapJar ? options.jarFile.getName()
                : toLaunch4jPath(options.jarFile.getAbsolutePath());
        // Backslashes become forward slashes, e.g. C:\out\app.exe becomes C:/out/app.exe.
        String outputPath = toLaunch4jPath(options.outputExe.getAbsolutePath());

        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<launch4jConfig>\n");
        xml.append("  <dontWrapJar>").append(options.dontWrapJar).append("</dontWrapJar>\n");
        xml.append("  <headerType>").append(options.headerType).append("</headerType>\n");
        xml.append("  <jar>").append(escapeXml(jarPath)).append("</jar>\n");
        xml.append("  <outfile>").append(escapeXml(outputPath)).append("</outfile>\n");
        xml.append("  <errTitle>").append(escapeXml(options.appTitle)).append("</errTitle>\n");
        xml.append("  <cmdLine></cmdLine>\n");
        xml.append("  <chdir>.</chdir>\n");
        xml.append("  <priority>normal</priority>\n");
        xml.append("  <downloadUrl>https://www.java.com/download/</downloadUrl>\n");
        xml.append("  <supportUrl></supportUrl>\n");
        xml.append("  <stayAlive>false</stayAlive>\n");
        xml.append("  <restartOnCrash>false</restartOnCrash>\n");
        xml.append("  <manifest></manifest>\n");

        // Same icon condition as needsAsciiWorkspace and workspaceOptions, so a missing icon file
        // is dropped consistently.
        if (options.iconFile != null && options.iconFile.exists()) {
            xml.append("  <icon>").append(escapeXml(toLaunch4jPath(options.iconFile.getAbsolutePath())))
                    .append("</icon>\n");
        }

        // 主类入口（覆盖 Jar 清单中的 Main-Class）
        if (options.mainClass != null && !options.mainClass.trim().isEmpty()) {
            // The classPath block is emitted only for an explicit main class.
            xml.append("  <classPath>\n");
            xml.append("    <mainClass>").append(escapeXml(options.mainClass.trim()))
                    .append("</mainClass>\n");
            xml.append("  </classPath>\n");
        }

        xml.append("  <jre>\n");
        xml.append("    <path></path>\n");
        xml.append("    <bundledJre64Bit>false</bundledJre64Bit>\n");
        xml.append("    <bundledJreAsFallback>false</bundledJreAsFallback>\n");
        xml.append("    <minVersion>").append(escapeXml(options.minJreVersion)).append("</minVersion>\n");
        xml.append("    <maxVersion></maxVersion>\n");
        xml.append("    <jdkPreference>preferJre</jdkPreference>\n");
        xml.append("    <runtimeBits>64/32</runtimeBits>\n");
        // null here, for blank, "system" or "default", means no encoding opts are written and the
        // JVM keeps its platform default.
        String enc = normalizeEncoding(options.fileEncoding);
        if (enc != null) {
            xml.append("    <opt>-Dfile.encoding=").append(escapeXml(enc)).append("</opt>\n");
            xml.append("    <opt>-Dsun.jnu.encoding=").append(escapeXml(enc)).append("</opt>\n");
            xml.append("    <opt>-Dclient.encoding.override=").append(escapeXml(enc)).append("</opt>\n");
            // For example "gb18030" normalizes to "GB18030" and adds the zh/CN locale opts, while
            // "UTF-8" gets only the three encoding opts.
            if ("GBK".equalsIgnoreCase(enc) || "GB2312".equalsIgnoreCase(enc) || "GB18030".equalsIgnoreCase(enc)) {
                // GB 系编码时同时设置中文区域
                xml.append("    <opt>-Duser.language=zh</opt>\n");
                xml.append("    <opt>-Duser.country=CN</opt>\n");
            }
        }
        xml.append("  </jre>\n");
        xml.append("</launch4jConfig>\n");

        // Matters for the public overload, whose output directory may not exist yet.
        File parent = configXml.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("无法创建配置目录: " + parent.getAbsolutePath());
        }

        try (FileOutputStream fos = new FileOutputStream(configXml)) {
            // Bytes are written as UTF-8 to match the encoding declared in the XML header.
            fos.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }
        return configXml;
    }

    /**
     * 执行 Launch4j，逐行回调输出，返回退出码。
     */
    public int runLaunch4j(File launch4jExe, File configXml, LogCallback log)
            throws IOException, InterruptedException {
        // The config path is the tool's only argument.
        ProcessBuilder pb = new ProcessBuilder(launch4jExe.getAbsolutePath(), configXml.getAbsolutePath());
        // Merging stderr into stdout lets one reader drain everything, so the child cannot stall
        // on a full, unread error pipe.
        pb.redirectErrorStream(true);
        File workDir = configXml.getParentFile();
        // Runs the tool from the config's directory when that directory exists.
        if (workDir != null && workDir.exists()) {
            pb.directory(workDir);
        }
        Process process = pb.start();
        // Output is decoded as GBK on Windows hosts and as UTF-8 elsewhere.
        Charset charset = resolveProcessCharset();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(process.getInputStream(), charset))) {
            String line;
            while ((line = br.readLine()) != null) {
                log.log(line);
            }
        }
        // Output is read to end-of-stream before waiting, so waitFor returns once the process has
        // finished.
        return process.waitFor();
    }

    /**
     * 生成与 EXE 同名的 .l4j.ini 编码配置文件，
     * Launch4j 启动时会把其中的 -Dxxx 参数传给 JVM。
     */
    private void writeEncodingIni(File exeFile, String fileEncoding, LogCallback log) throws IOException {
        // Same normalization as createConfig, so the ini and the embedded opts agree; null means
        // no ini is written.
        String enc = normalizeEncoding(fileEncoding);
        if (enc == null || exeFile == null) {
            return;
        }
        String exeName = exeFile.getName();
        int dot = exeName.lastIndexOf('.');
        // "app.exe" gives "app.l4j.ini"; "app" gives "app.l4j.ini"; ".exe" (dot at index 0) keeps
        // the whole name, giving ".exe.l4j.ini".
        String baseName = dot > 0 ? exeName.substring(0, dot) : exeName;
        File iniFile = new File(exeFile.getParentFile(), baseName + ".l4j.ini");

        StringBuilder sb = new StringBuilder();
        sb.append("# Auto generated by zalravio - do not delete\r\n");
        sb.append("# Force JVM encoding so Chinese APIs work without changing business code\r\n");
        sb.append("-Dfile.encoding=").append(enc).append("\r\n");
        sb.append("-Dsun.jnu.encoding=").append(enc).append("\r\n");
        sb.append("-Dclient.encoding.override=").append(enc).append("\r\n");
        if ("GBK".equalsIgnoreCase(enc) || "GB2312".equalsIgnoreCase(enc) || "GB18030".equalsIgnoreCase(enc)) {
            sb.append("-Duser.language=zh\r\n");
            sb.append("-Duser.country=CN\r\n");
        }
        // CRLF line endings, and any existing ini of the same name is overwritten.
        try (FileOutputStream fos = new FileOutputStream(iniFile)) {
            fos.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
        }
        log.log("已生成编码配置: " + iniFile.getAbsolutePath());
        log.log("说明: 请将 " + iniFile.getName() + " 与 EXE 放在同一目录一起分发");
    }

    /**
     * 判断相关路径是否包含中文等非 ASCII 字符，是则需在临时目录打包。
     */
    private static boolean needsAsciiWorkspace(ConvertOptions options) {
        // Checks the JAR, the output EXE and its directory, and the icon when it exists; the first
        // non-ASCII hit returns true.
        if (containsNonAscii(options.jarFile.getAbsolutePath())) {
            return true;
        }
        if (containsNonAscii(options.outputExe.getAbsolutePath())) {
            return true;
        }
        File outDir = options.outputExe.getParentFile();
        if (outDir != null && containsNonAscii(outDir.getAbsolutePath())) {
            return true;
        }
        if (options.iconFile != null && options.iconFile.exists()
                && containsNonAscii(options.iconFile.getAbsolutePath())) {
            return true;
        }
        return false;
    }

    /**
     * For example "C:/工具/a.jar" returns true, a plain ASCII path returns false, and null returns
     * false.
     */
    private static boolean containsNonAscii(String path) {
        if (path == null) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            // Checks UTF-16 code units, so characters outside the BMP count through their
            // surrogate halves.
            if (path.charAt(i) > 127) {
                return true;
            }
        }
        return false;
    }

    private File createAsciiWorkspace(ConvertOptions options, LogCallback log) throws IOException {
        // The temp directory path itself is not checked for non-ASCII characters.
        File base = new File(System.getProperty("java.io.tmpdir"), "zalravio-build-" + System.nanoTime());
        // mkdirs also returns false if the directory already exists, which counts as a failure
        // here.
        if (!base.mkdirs()) {
            throw new IOException("无法创建临时目录: " + base.getAbsolutePath());
        }
        log.log("临时目录: " + base.getAbsolutePath());
        return base;
    }

    private ConvertOptions workspaceOptions(File workDir, ConvertOptions options) throws IOException {
        // Separate mode: the EXE records the JAR's name and Launch4j never reads it, so keep the name copied beside the EXE
        File inBuildJar = new File(workDir, options.dontWrapJar ? options.jarFile.getName() : "input.jar");
        copyFile(options.jarFile, inBuildJar);

        File inBuildIco = null;
        if (options.iconFile != null && options.iconFile.exists()) {
            // The icon is renamed app.ico so its path is ASCII regardless of the original name.
            inBuildIco = new File(workDir, "app.ico");
            copyFile(options.iconFile, inBuildIco);
        }

        ConvertOptions inBuild = new ConvertOptions();
        inBuild.jarFile = inBuildJar;
        // Fixed name; convert later copies this file to the user's real output path.
        inBuild.outputExe = new File(workDir, "output.exe");
        inBuild.mainClass = options.mainClass;
        inBuild.appTitle = options.appTitle;
        inBuild.minJreVersion = options.minJreVersion;
        inBuild.iconFile = inBuildIco;
        inBuild.headerType = options.headerType;
        inBuild.dontWrapJar = options.dontWrapJar;
        inBuild.fileEncoding = options.fileEncoding;
        inBuild.patchChineseLogin = options.patchChineseLogin;
        return inBuild;
    }

    /** 规范化 JVM file.encoding 列表值（空/system/default/系统默认→null，UTF8→UTF-8，GB 系转大写） */
    private static String normalizeEncoding(String fileEncoding) {
        // Examples: " utf8 " gives "UTF-8", "gbk" gives "GBK", "gb2312" gives "GB2312", and
        // "Cp1252" passes through trimmed but otherwise unchanged.
        if (fileEncoding == null) return null;
        String e = fileEncoding.trim();
        if (e.isEmpty()
                || "system".equalsIgnoreCase(e)
                || "default".equalsIgnoreCase(e)
                || "系统默认".equals(e)) {
            return null;
        }
        if ("UTF8".equalsIgnoreCase(e) || "utf-8".equalsIgnoreCase(e)) {
            return "UTF-8";
        }
        if ("GB2312".equalsIgnoreCase(e) || "GB18030".equalsIgnoreCase(e) || "gbk".equalsIgnoreCase(e)) {
            // Upper-cases the GB-family names, e.g. "gb18030" becomes "GB18030".
            return e.toUpperCase().startsWith("GB") ? e.toUpperCase() : "GBK";
        }
        return e;
    }

    /**
     * Creates the parent directory on demand and replaces any existing target.
     */
    private static void copyFile(File src, File dst) throws IOException {
        File dstParent = dst.getParentFile();
        if (dstParent != null && !dstParent.exists() && !dstParent.mkdirs()) {
            throw new IOException("无法创建目录: " + dstParent.getAbsolutePath());
        }
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static Charset resolveProcessCharset() {
        String os = System.getProperty("os.name", "");
        // Matches any os.name containing "win" in any case, e.g. "Windows 10".
        if (os.toLowerCase().contains("win")) {
            try {
                // If the JVM lacks GBK, the exception is swallowed and UTF-8 is used.
                return Charset.forName("GBK");
            } catch (Exception ignored) {
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static void downloadFile(String urlStr, File target, LogCallback log) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 15 s to connect and 120 s allowed between reads.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(120000);
        conn.setInstanceFollowRedirects(true);
        conn.connect();
        // getInputStream throws for error responses, so a failed request aborts before the target
        // file is opened.
        try (InputStream in = new BufferedInputStream(conn.getInputStream());
             OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            conn.disconnect();
        }
        log.log("下载完成: " + target.getAbsolutePath());
    }

    private static void unzip(File zipFile, File destDir, LogCallback log) throws IOException {
        log.log("正在解压 Launch4j...");
        // The trailing separator stops a sibling such as "launch4j-x" from passing the startsWith
        // check.
        String destRoot = destDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                // Canonical paths resolve "..", so an entry like "../x" lands outside destRoot and
                // the whole extraction is rejected.
                File outFile = new File(destDir, entry.getName());
                // 拒绝解压到目标目录之外的条目
                if (!outFile.getCanonicalPath().startsWith(destRoot)) {
                    throw new IOException("非法压缩条目: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // Directory entries may repeat or already exist; only a failed creation is an
                    // error.
                    if (!outFile.isDirectory() && !outFile.mkdirs()) {
                        throw new IOException("无法创建目录: " + outFile.getAbsolutePath());
                    }
                } else {
                    File parent = outFile.getParentFile();
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        throw new IOException("无法创建目录: " + parent.getAbsolutePath());
                    }
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        int len;
                        // zin.read returns -1 at the end of the current entry, not at the end of
                        // the archive.
                        while ((len = zin.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                    }
                }
                zin.closeEntry();
            }
        }
    }

    private static void moveChildren(File source, File targetDir) throws IOException {
        // listFiles returns null when source is not a directory or cannot be read, and nothing is
        // moved.
        File[] children = source.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            File dest = new File(targetDir, child.getName());
            if (dest.exists()) {
                // Clears an existing target first, whether it is a file or a directory, so the
                // rename can take its place.
                deleteDirectory(dest);
            }
            // Any single failed rename aborts the move, leaving earlier children already moved.
            if (!child.renameTo(dest)) {
                throw new IOException("移动文件失败: " + child.getAbsolutePath());
            }
        }
    }

    /**
     * Best effort: deletion results are ignored; children go first because File.delete removes
     * only empty directories.
     */
    private static void deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        dir.delete();
    }

    private static String toLaunch4jPath(String path) {
        // Only separators change; drive letters and names stay as they are.
        return path.replace('\\', '/');
    }

    private static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        // "&" is replaced first so later entities are not escaped twice, e.g. "A<B" becomes
        // "A&lt;B" rather than "A&amp;lt;B".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
