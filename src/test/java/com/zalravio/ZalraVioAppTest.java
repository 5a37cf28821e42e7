/*
 * Drives the real ZalraVioApp window by reading its private Swing fields by name with reflection,
 * then typing and clicking the way a user would. open starts the app through main and picks the
 * showing frame, and close disposes it. Component reads and writes run on the event thread through
 * invokeAndWait. Clicks are posted with invokeLater, because the modal message dialog they open
 * would otherwise block the caller. closeDialog then polls for that dialog, disposes it and
 * returns its message for the assertion.
 */
package com.zalravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 窗口测试：在真实的 ZalraVioApp 窗口上像用户一样操作（需要显示器或 Xvfb） */
public class ZalraVioAppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ZalraVioApp app;

    @Before
    public void open() throws Exception {
        ZalraVioApp.main(new String[0]);
        // If several showing ZalraVioApp frames exist, the last one found wins. With none, app
        // stays null and close fails.
        SwingUtilities.invokeAndWait(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof ZalraVioApp && frame.isShowing()) {
                    app = (ZalraVioApp) frame;
                }
            }
        });
    }

    @After
    public void close() throws Exception {
        SwingUtilities.invokeAndWait(app::dispose);
    }

    @Test
    public void enterOnJarPathFillsExeTitleAndMainClass() throws Exception {
        File jar = TestJars.make(tmp.newFile("demo.jar"), "demo.Hello");
        typeJarPathAndEnter(jar);

        // Pressing Enter on the JAR field must fill in three values: the EXE path beside the JAR
        // with the same base name, the title from that name, and the main class read from the
        // manifest.
        assertEquals(new File(tmp.getRoot(), "demo.exe").getAbsolutePath(), text("outputExeField"));
        assertEquals("demo", text("appTitleField"));
        assertEquals("demo.Hello", text("mainClassField"));
        assertTrue(text("logArea").contains("已从 JAR 读取主类"));
    }

    @Test
    public void convertWithEmptyJarWarnsAndConvertsNothing() throws Exception {
        click("convertButton");
        // An empty JAR path must stop at a warning dialog and leave the log empty, which shows
        // that no conversion started.
        assertEquals("请选择 JAR 文件", closeDialog());
        assertEquals("", text("logArea"));
    }

    @Test
    public void separateConsoleConvertThenOpenFolderWithoutDirectory() throws Exception {
        File jar = TestJars.make(new File(tmp.getRoot(), "in/demo.jar"), "demo.Hello");
        typeJarPathAndEnter(jar);
        File exe = new File(tmp.getRoot(), "out/demo.exe");
        SwingUtilities.invokeAndWait(() -> {
            this.<JTextField>field("outputExeField").setText(exe.getAbsolutePath());
            // Both combos are set by position to index 1. With that choice, the assertions below
            // expect demo-patched.jar to be written beside the EXE.
            this.<JComboBox<?>>field("headerTypeCombo").setSelectedIndex(1);
            this.<JComboBox<?>>field("wrapModeCombo").setSelectedIndex(1);
        });

        click("convertButton");
        String done = closeDialog();
        // The log text is put into the failure message, so a failed conversion shows its output.
        assertTrue(done + "\n" + text("logArea"), done.startsWith("打包成功!"));
        assertTrue(text("logArea").contains("转换完成!"));
        assertTrue(exe.isFile());
        assertTrue(new File(exe.getParentFile(), "demo-patched.jar").isFile());
        SwingUtilities.invokeAndWait(() -> assertTrue(this.<AbstractButton>field("openOutputButton").isEnabled()));

        // A bare file name has no existing parent folder, so opening the output folder must show
        // the "directory does not exist" dialog.
        SwingUtilities.invokeAndWait(() -> this.<JTextField>field("outputExeField").setText("app.exe"));
        click("openOutputButton");
        assertEquals("输出目录不存在", closeDialog());
    }

    private void typeJarPathAndEnter(File jar) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JTextField jarField = field("jarPathField");
            jarField.setText(jar.getAbsolutePath());
            jarField.postActionEvent();
        });
    }

    /** Clicked later on the event thread, since a message dialog blocks the click until closed. */
    private void click(String button) {
        SwingUtilities.invokeLater(() -> this.<AbstractButton>field(button).doClick());
    }

    /** Waits for the message dialog, closes it and returns its message. */
    private String closeDialog() throws Exception {
        // The two-minute limit leaves room for a whole conversion, which finishes before its
        // result dialog appears.
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline) {
            String[] message = new String[1];
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        // Takes the first content component to be the JOptionPane, which is how
                        // dialogs built by JOptionPane are laid out.
                        JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                        message[0] = String.valueOf(pane.getMessage());
                        window.dispose();
                    }
                }
            });
            // A null message means no dialog was showing yet, so the loop waits briefly and looks
            // again.
            if (message[0] != null) {
                return message[0];
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog; log: " + text("logArea"));
    }

    private String text(String name) throws Exception {
        String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            Object component = field(name);
            // Only JTextArea and JTextField are handled. Any other field type causes a
            // ClassCastException.
            text[0] = component instanceof JTextArea
                    ? ((JTextArea) component).getText() : ((JTextField) component).getText();
        });
        return text[0];
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        try {
            Field f = ZalraVioApp.class.getDeclaredField(name);
            // The fields are private, so access has to be opened before get can read them from
            // app.
            f.setAccessible(true);
            return (T) f.get(app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
