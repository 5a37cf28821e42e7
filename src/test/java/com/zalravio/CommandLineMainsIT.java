/*
 * Runs the command-line mains PackSelf, ZalraVioCliTest and ChinesePathTest in-process and checks
 * only which files they leave behind. Each expected output is deleted first through fresh, so a
 * file left by an earlier run cannot satisfy the assertions. dist is resolved from user.dir when
 * the test object is created.
 */
package com.zalravio;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 命令行入口：在项目根目录、dist/zalravio-tool.jar 打包之后运行 */
public class CommandLineMainsIT {

    private final File dist = new File(System.getProperty("user.dir"), "dist");

    @Test
    public void packSelfWritesExeAndIni() throws Exception {
        File exe = fresh(new File(dist, "zalravio.exe"));
        File ini = fresh(new File(dist, "zalravio.l4j.ini"));
        PackSelf.main(new String[0]);
        assertTrue(exe.isFile());
        assertTrue(ini.isFile());
    }

    @Test
    public void packSelfWithoutToolJarStops() throws Exception {
        TemporaryFolder empty = new TemporaryFolder();
        empty.create();
        String userDir = System.getProperty("user.dir");
        // PackSelf is expected to look up its tool JAR under user.dir when it is called, so an
        // empty folder makes it stop. The finally block restores the property for the tests that
        // follow.
        System.setProperty("user.dir", empty.getRoot().getAbsolutePath());
        try {
            PackSelf.main(new String[0]);
            fail("expected IllegalStateException");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("找不到工具 JAR"));
        } finally {
            System.setProperty("user.dir", userDir);
            empty.delete();
        }
    }

    @Test
    public void cliTestWritesExe() throws Exception {
        File exe = fresh(new File(dist, "zalravio-tool-test.exe"));
        ZalraVioCliTest.main(new String[0]);
        assertTrue(exe.isFile());
    }

    @Test
    public void chinesePathTestWritesExeAndIni() throws Exception {
        // The folder names contain non-ASCII characters, so this run produces its EXE and ini
        // under a non-ASCII path.
        File dir = new File(System.getProperty("java.io.tmpdir"), "示例测试/客户端");
        File exe = fresh(new File(dir, "test.exe"));
        File ini = fresh(new File(dir, "test.l4j.ini"));
        ChinesePathTest.main(new String[0]);
        assertTrue(exe.isFile());
        assertTrue(ini.isFile());
    }

    /**
     * The result of delete is ignored, since a file that does not exist yet is equally fresh.
     */
    private static File fresh(File file) {
        file.delete();
        return file;
    }
}
