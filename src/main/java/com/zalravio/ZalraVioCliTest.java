/*
 * Smoke test that turns the built tool jar into dist/zalravio-tool-test.exe by calling the
 * helper's steps one by one instead of convert. ensureLaunch4j returns the launcher executable,
 * createConfig returns a config file built from the options, and runLaunch4j runs it and returns
 * its exit code.
 */
package com.zalravio;

import java.io.File;

/**
 * 命令行测试打包功能：将 dist 下工具自身转为 EXE
 */
public class ZalraVioCliTest {

    public static void main(String[] args) throws Exception {
        // Paths are relative to the working directory, so run this from the folder that contains
        // dist/zalravio-tool.jar.
        File root = new File(System.getProperty("user.dir"));
        Launch4jHelper helper = new Launch4jHelper(root);
        File jar = new File(root, "dist/zalravio-tool.jar");
        File exe = new File(root, "dist/zalravio-tool-test.exe");

        Launch4jHelper.ConvertOptions options = new Launch4jHelper.ConvertOptions();
        options.jarFile = jar;
        options.outputExe = exe;
        options.mainClass = "com.zalravio.ZalraVioApp";
        options.appTitle = "ZalraVio Test";
        options.minJreVersion = "1.8.0";
        options.headerType = "gui";

        System.out.println("JAR: " + jar.getAbsolutePath());
        File launch4jExe = helper.ensureLaunch4j(System.out::println);
        File cfg = helper.createConfig(options);
        int code = helper.runLaunch4j(launch4jExe, cfg, System.out::println);
        // Success needs both a zero exit code and an existing output file; if either is missing,
        // the run throws and reports the code.
        if (code != 0 || !exe.exists()) {
            throw new IllegalStateException("Convert failed, exitCode=" + code);
        }
        System.out.println("OK: " + exe.getAbsolutePath());
    }
}
