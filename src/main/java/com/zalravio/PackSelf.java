/*
 * Builds the Windows launcher for this tool itself. It expects dist/zalravio-tool.jar under the
 * working directory and fills ConvertOptions for a GUI launcher with main class ZalraVioApp, a
 * 1.8.0 minimum JRE and UTF-8 encoding. It then passes them to Launch4jHelper.convert, which
 * reports progress through println.
 */
package com.zalravio;

import java.io.File;

/**
 * 将本工具 zalravio-tool.jar 打包为 dist/zalravio.exe
 */
public class PackSelf {

    public static void main(String[] args) throws Exception {
        File root = new File(System.getProperty("user.dir"));
        File jar = new File(root, "dist/zalravio-tool.jar");
        File exe = new File(root, "dist/zalravio.exe");
        // Stops before any conversion work if the tool jar has not been built yet.
        if (!jar.exists()) {
            throw new IllegalStateException("找不到工具 JAR: " + jar.getAbsolutePath());
        }

        Launch4jHelper helper = new Launch4jHelper(root);
        Launch4jHelper.ConvertOptions options = new Launch4jHelper.ConvertOptions();
        options.jarFile = jar;
        options.outputExe = exe;
        options.mainClass = "com.zalravio.ZalraVioApp";
        options.appTitle = "ZALRAVIO";
        options.minJreVersion = "1.8.0";
        options.headerType = "gui";
        options.fileEncoding = "UTF-8";
        // The login patch is left off for this build, although the GUI checkbox defaults to on.
        options.patchChineseLogin = false;

        System.out.println("[pack] JAR: " + jar.getAbsolutePath());
        System.out.println("[pack] EXE: " + exe.getAbsolutePath());
        helper.convert(options, System.out::println);
        System.out.println("[pack] 完成: " + exe.getAbsolutePath());
    }
}
