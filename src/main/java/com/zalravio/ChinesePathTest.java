package com.zalravio;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 中文路径编码测试
 *
 * 使用中文目录执行 zalravio 转换。
 */
public class ChinesePathTest {

    public static void main(String[] args) throws Exception {
        // 创建含中文目录名的临时测试目录
        File chineseDir = new File(System.getProperty("java.io.tmpdir"), "示例测试/客户端");
        chineseDir.mkdirs();

        // The working directory must be the project root, because both dist/zalravio-tool.jar and
        // the helper are resolved from it.
        File projectDir = new File(System.getProperty("user.dir"));

        // 复制 zalravio-tool.jar 到中文目录（模拟中文路径 JAR）
        File sourceJar = new File(projectDir, "dist/zalravio-tool.jar");
        File testJar = new File(chineseDir, "test.jar");
        // REPLACE_EXISTING lets the test rerun over a copy left by an earlier run.
        Files.copy(sourceJar.toPath(), testJar.toPath(), StandardCopyOption.REPLACE_EXISTING);

        File outputExe = new File(chineseDir, "test.exe");

        Launch4jHelper helper = new Launch4jHelper(projectDir);

        Launch4jHelper.ConvertOptions options = new Launch4jHelper.ConvertOptions();
        options.jarFile = testJar;
        options.outputExe = outputExe;
        options.mainClass = "com.zalravio.ZalraVioApp";
        options.appTitle = "ChinesePathTest";

        helper.convert(options, line -> System.out.println(line));

        System.out.println("SUCCESS: " + outputExe.getAbsolutePath());
    }
}
