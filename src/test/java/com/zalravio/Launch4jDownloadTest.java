package com.zalravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** 首次运行时的 Launch4j 下载：由 launch4j.url 指向本机的 HTTP 服务 */
public class Launch4jDownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by serve. It stays null in a test that never serves, which stop allows for.
     */
    private HttpServer server;

    @After
    public void stop() {
        System.clearProperty("launch4j.url");
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void downloadUnpacksAndLiftsTopFolder() throws Exception {
        // Every entry sits under one launch4j/ folder. The helper must lift that folder, so the
        // files land in root/launch4j and not in root/launch4j/launch4j.
        serve("launch4j/launch4j.exe", "launch4j/LICENSE.txt");
        File root = tmp.newFolder("tool");

        File exe = new Launch4jHelper(root).ensureLaunch4j(System.out::println);

        File dir = new File(root, "launch4j");
        assertEquals(new File(dir, "launch4j.exe"), exe);
        assertTrue(exe.isFile());
        assertTrue(new File(dir, "LICENSE.txt").isFile());
        assertFalse(new File(dir, "launch4j").exists());
    }

    @Test
    public void downloadRefusesEntryLeavingFolder() throws Exception {
        // "../x" resolves outside the target folder. The helper must throw an IOException that
        // names the entry, and it must not have written root/x.
        serve("launch4j/launch4j.exe", "../x");
        File root = tmp.newFolder("tool");
        try {
            new Launch4jHelper(root).ensureLaunch4j(System.out::println);
            fail("expected IOException");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("../x"));
        }
        assertFalse(new File(root, "x").exists());
    }

    /** Serves a zip holding the given entries and points launch4j.url at it. */
    private void serve(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : entries) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry's content is just its own name, which is enough because the tests
                // check only which paths exist.
                zip.write(name.getBytes("UTF-8"));
            }
        }
        byte[] body = bytes.toByteArray();
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/launch4j.zip", exchange -> {
            // Passing the exact body length sends a fixed-length response rather than a chunked
            // one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("launch4j.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/launch4j.zip");
    }
}
