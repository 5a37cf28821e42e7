/*
 * Swing front end that collects launcher settings, validates them and runs the conversion through
 * one Launch4jHelper on a background thread. Choosing or typing a jar path fills in the output
 * path, title and main class when those are blank. The convert button validates the form, clears
 * the log and starts doConvert, which builds ConvertOptions, calls ensureLaunch4j and then
 * convert, and finally re-enables the buttons. The volatile converting flag stops a second run
 * from starting while one is active, and log moves every message onto the event thread so the
 * worker and the helper can report from any thread.
 */
package com.zalravio;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * JAR 转 EXE 图形化打包工具
 * 基于 Launch4j 将 Java 程序打包为可双击运行的 Windows EXE
 */
public class ZalraVioApp extends JFrame implements Launch4jHelper.LogCallback {

    private final JTextField jarPathField = new JTextField();
    private final JTextField mainClassField = new JTextField();
    private final JTextField outputExeField = new JTextField();
    /**
     * This exact default text is treated by onJarSelected like an empty field and replaced with
     * the jar's name.
     */
    private final JTextField appTitleField = new JTextField("Java Application");
    private final JTextField iconPathField = new JTextField();
    /**
     * The 8 is only a column count for the preferred width; the default version is the text.
     */
    private final JTextField minJreField = new JTextField("1.8.0", 8);
    /**
     * The order is significant: doConvert maps index 0 to header type gui and any other index to
     * console.
     */
    private final JComboBox<String> headerTypeCombo = new JComboBox<String>(
            new String[]{"GUI 窗口程序", "控制台程序"});
    /**
     * Index 1 (separate files) sets dontWrapJar in doConvert; index 0 embeds the jar.
     */
    private final JComboBox<String> wrapModeCombo = new JComboBox<String>(
            new String[]{"JAR 嵌入 EXE（单文件）", "JAR 与 EXE 分离（同目录）"});
    /**
     * The order is significant: resolveSelectedEncoding maps index 1 to GBK, index 2 to "system"
     * and anything else to UTF-8.
     */
    private final JComboBox<String> encodingCombo = new JComboBox<String>(
            new String[]{"UTF-8（Jeesite 后端推荐）", "GBK", "系统默认（不强制）"});
    private final JCheckBox patchChineseLoginCheck = new JCheckBox(
            "中文登录兼容补丁（不改源码，Base64 固定 UTF-8）", true);
    private final JTextArea logArea = new JTextArea();
    private final JButton convertButton = new JButton("开始打包");
    private final JButton openOutputButton = new JButton("打开输出目录");

    private final Launch4jHelper launch4jHelper;
    /**
     * Set by onConvert on the event thread and cleared by the worker in doConvert's finally block;
     * volatile so each thread sees the other's write.
     */
    private volatile boolean converting;

    public ZalraVioApp() {
        File toolRoot = resolveToolRoot();
        this.launch4jHelper = new Launch4jHelper(toolRoot);
        initUi();
    }

    /** 解析打包工具根目录（dist 的上一级，或 jar/exe 所在目录） */
    private static File resolveToolRoot() {
        try {
            // When packaged, the code-source location is the jar or exe itself, and toURI decodes
            // escapes such as %20 in the path.
            String path = ZalraVioApp.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            if (path != null) {
                // A Windows URI path looks like /C:/dir/app.jar; dropping the leading slash gives
                // C:/dir/app.jar.
                if (path.startsWith("/") && path.length() > 2 && path.charAt(2) == ':') {
                    path = path.substring(1);
                }
                String lower = path.toLowerCase();
                if (lower.endsWith(".jar") || lower.endsWith(".exe")) {
                    File jarDir = new File(path).getParentFile();
                    // Running from root/dist/app.jar yields root, so the helper works from the
                    // folder above dist.
                    if (jarDir != null && jarDir.getName().equalsIgnoreCase("dist")) {
                        return jarDir.getParentFile();
                    }
                    if (jarDir != null && jarDir.getName().equalsIgnoreCase("release")) {
                        return jarDir;
                    }
                    return jarDir;
                }
            }
        } catch (Exception ignored) {
        }
        // Reached on any exception (for example a null code source) or when the location is not a
        // .jar or .exe, such as a classes directory.
        return new File(System.getProperty("user.dir"));
    }

    private void initUi() {
        setTitle("JAR 转 EXE 打包工具");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(760, 620));
        // Centers the frame on the screen at the size set above.
        setLocationRelativeTo(null);

        try {
            // If the system look and feel cannot be loaded, the default one is kept silently.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }

        JPanel root = new JPanel(new BorderLayout(10, 10));
        root.setBorder(new EmptyBorder(12, 12, 12, 12));
        setContentPane(root);

        root.add(buildFormPanel(), BorderLayout.NORTH);
        root.add(buildLogPanel(), BorderLayout.CENTER);
        root.add(buildButtonPanel(), BorderLayout.SOUTH);
        // The field components were created before the look and feel was set
        SwingUtilities.updateComponentTreeUI(this);

        bindEvents();
    }

    private JPanel buildFormPanel() {
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(new TitledBorder("打包配置"));
        // One constraints object is shared by every row, so each row must set gridx, gridy and
        // weightx itself. Labels get weightx 0 and fields get 1, so only the field column
        // stretches.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 6, 6, 6);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;

        // The helper calls post-increment row, so after the five helper rows row is 5 and the
        // remaining rows are laid out inline from there.
        int row = 0;
        addFileRow(form, c, row++, "JAR 文件", jarPathField, "选择 JAR 文件",
                new FileNameExtensionFilter("JAR 文件 (*.jar)", "jar"), true);
        addTextRow(form, c, row++, "主类", mainClassField, "例如 com.example.Main（留空则自动从 JAR 读取）");
        addFileRow(form, c, row++, "输出 EXE", outputExeField, "选择输出 EXE 路径",
                new FileNameExtensionFilter("EXE 文件 (*.exe)", "exe"), false);
        addTextRow(form, c, row++, "应用名称", appTitleField, "错误提示窗口标题");
        addFileRow(form, c, row++, "图标(可选)", iconPathField, "选择 ICO 图标",
                new FileNameExtensionFilter("图标文件 (*.ico)", "ico"), true);

        c.gridx = 0;
        c.gridy = row;
        c.weightx = 0;
        form.add(new JLabel("最低 JRE 版本"), c);
        c.gridx = 1;
        c.weightx = 1;
        form.add(minJreField, c);
        c.gridx = 0;
        row++;
        c.gridy = row;
        c.weightx = 0;
        form.add(new JLabel("程序类型"), c);
        c.gridx = 1;
        c.weightx = 1;
        form.add(headerTypeCombo, c);

        c.gridx = 0;
        row++;
        c.gridy = row;
        c.weightx = 0;
        form.add(new JLabel("打包方式"), c);
        c.gridx = 1;
        c.weightx = 1;
        form.add(wrapModeCombo, c);

        c.gridx = 0;
        row++;
        c.gridy = row;
        c.weightx = 0;
        form.add(new JLabel("字符编码"), c);
        c.gridx = 1;
        c.weightx = 1;
        encodingCombo.setSelectedIndex(0);
        encodingCombo.setToolTipText("后端日志出现乱码登录名时请用 UTF-8");
        form.add(encodingCombo, c);

        // The checkbox goes in column 1 with no label, directly under the encoding combo.
        c.gridx = 1;
        row++;
        c.gridy = row;
        c.weightx = 1;
        patchChineseLoginCheck.setToolTipText(
                "注入 Base64Utils：UTF-8 + URL 编码，避免中文登录名变成后端乱码");
        form.add(patchChineseLoginCheck, c);

        return form;
    }

    private JPanel buildLogPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new TitledBorder("运行日志"));
        logArea.setEditable(false);
        logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        logArea.setLineWrap(true);
        logArea.setWrapStyleWord(true);
        JScrollPane scroll = new JScrollPane(logArea);
        scroll.setPreferredSize(new Dimension(100, 220));
        panel.add(scroll, BorderLayout.CENTER);
        return panel;
    }

    private JPanel buildButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        openOutputButton.setEnabled(false);
        panel.add(openOutputButton);
        panel.add(convertButton);
        return panel;
    }

    private void addTextRow(JPanel form, GridBagConstraints c, int row, String label, JTextField field, String tip) {
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 0;
        form.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        field.setToolTipText(tip);
        form.add(field, c);
    }

    /**
     * open true shows an open dialog; false shows a save dialog.
     */
    private void addFileRow(JPanel form, GridBagConstraints c, int row, String label, JTextField field,
                            String title, FileNameExtensionFilter filter, boolean open) {
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 0;
        form.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        form.add(field, c);
        // Only file rows fill column 2, with a browse button; text rows leave that cell empty.
        c.gridx = 2;
        c.weightx = 0;
        JButton browse = new JButton("浏览...");
        browse.addActionListener(e -> chooseFile(field, title, filter, open));
        form.add(browse, c);
    }

    private void bindEvents() {
        convertButton.addActionListener(this::onConvert);
        openOutputButton.addActionListener(e -> openOutputDirectory());

        // Pressing Enter in the jar field and leaving the field both run the same lookup, so a
        // typed or pasted path gets the same autofill as the file chooser.
        jarPathField.addActionListener(e -> tryReadJarInfo());
        jarPathField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                tryReadJarInfo();
            }
        });
    }

    private void tryReadJarInfo() {
        String path = jarPathField.getText().trim();
        if (path.isEmpty()) {
            return;
        }
        File file = new File(path);
        // Paths that don't exist or don't end in .jar (any case) are ignored silently, so partial
        // typing does nothing.
        if (file.exists() && file.getName().toLowerCase().endsWith(".jar")) {
            onJarSelected(file);
        }
    }

    private void chooseFile(JTextField target, String title, FileNameExtensionFilter filter, boolean open) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setFileFilter(filter);
        // A save dialog starts at the current target path and preselects it. An open dialog (jar
        // or icon) starts in the folder of the jar already entered, if there is one.
        if (!open && !target.getText().trim().isEmpty()) {
            File cur = new File(target.getText().trim());
            if (cur.getParentFile() != null) {
                chooser.setCurrentDirectory(cur.getParentFile());
            }
            chooser.setSelectedFile(cur);
        } else if (open && !jarPathField.getText().trim().isEmpty()) {
            File cur = new File(jarPathField.getText().trim());
            if (cur.getParentFile() != null) {
                chooser.setCurrentDirectory(cur.getParentFile());
            }
        }

        int result = open ? chooser.showOpenDialog(this) : chooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selected = chooser.getSelectedFile();
            // Only the EXE save dialog adds the extension. For example, choosing C:\out\app gives
            // C:\out\app.exe, while a name already ending in .EXE is kept as it is.
            if (!open && filter.getExtensions()[0].equalsIgnoreCase("exe")) {
                String p = selected.getAbsolutePath();
                if (!p.toLowerCase().endsWith(".exe")) {
                    selected = new File(p + ".exe");
                }
            }
            target.setText(selected.getAbsolutePath());
            // The reference comparison picks out the jar row, so only the jar row triggers
            // autofill.
            if (target == jarPathField) {
                onJarSelected(selected);
            }
        }
    }

    private void onJarSelected(File jar) {
        if (outputExeField.getText().trim().isEmpty()) {
            // A trailing .jar is replaced case-insensitively, so D:\a\Tool.JAR becomes
            // D:\a\Tool.exe. An output path that is already filled is never overwritten.
            String out = jar.getAbsolutePath().replaceAll("(?i)\\.jar$", ".exe");
            outputExeField.setText(out);
        }
        if (appTitleField.getText().trim().isEmpty() || "Java Application".equals(appTitleField.getText().trim())) {
            String name = jar.getName().replaceAll("(?i)\\.jar$", "");
            appTitleField.setText(name);
        }
        // Only a blank main class field is filled. An empty result from readMainClass leaves it
        // blank without logging, and a read error is only logged, not shown in a dialog.
        if (mainClassField.getText().trim().isEmpty()) {
            try {
                String main = Launch4jHelper.readMainClass(jar);
                if (!main.isEmpty()) {
                    mainClassField.setText(main);
                    log("已从 JAR 读取主类: " + main);
                }
            } catch (IOException ex) {
                log("读取 JAR 主类失败: " + ex.getMessage());
            }
        }
    }

    private void onConvert(ActionEvent e) {
        // Ignores clicks while a run is active; the button is also disabled further down.
        if (converting) {
            return;
        }
        String error = validateInput();
        if (error != null) {
            JOptionPane.showMessageDialog(this, error, "参数错误", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Set on the event thread before the worker starts, so a click arriving right after this
        // one sees it.
        converting = true;
        convertButton.setEnabled(false);
        openOutputButton.setEnabled(false);
        logArea.setText("");

        // Conversion runs off the event thread so the window stays responsive; every UI update
        // from the worker goes through invokeLater.
        new Thread(this::doConvert, "zalravio-convert").start();
    }

    private String validateInput() {
        // The checks run in order and the first failing one returns its message; null means all
        // passed. The main class is not checked here because doConvert can resolve a blank one.
        if (jarPathField.getText().trim().isEmpty()) {
            return "请选择 JAR 文件";
        }
        File jar = new File(jarPathField.getText().trim());
        if (!jar.exists()) {
            return "JAR 文件不存在: " + jar.getAbsolutePath();
        }
        if (!jar.getName().toLowerCase().endsWith(".jar")) {
            return "请选择 .jar 文件";
        }
        if (outputExeField.getText().trim().isEmpty()) {
            return "请指定输出 EXE 路径";
        }
        if (!outputExeField.getText().trim().toLowerCase().endsWith(".exe")) {
            return "输出文件必须以 .exe 结尾";
        }
        if (minJreField.getText().trim().isEmpty()) {
            return "请填写最低 JRE 版本";
        }
        String icon = iconPathField.getText().trim();
        if (!icon.isEmpty() && !new File(icon).exists()) {
            return "图标文件不存在: " + new File(icon).getAbsolutePath();
        }
        return null;
    }

    private void doConvert() {
        try {
            File jar = new File(jarPathField.getText().trim());
            File exe = new File(outputExeField.getText().trim());
            String mainClass = mainClassField.getText().trim();

            // A blank main class is read from the jar again here. An empty result throws, and the
            // catch block below reports it like any other failure.
            if (mainClass.isEmpty()) {
                mainClass = Launch4jHelper.readMainClass(jar);
                if (mainClass.isEmpty()) {
                    throw new IOException("无法从 JAR 读取 Main-Class，请手动填写主类");
                }
                // The effectively final copy is needed for the lambda, which writes the field on
                // the event thread.
                final String mc = mainClass;
                SwingUtilities.invokeLater(() -> mainClassField.setText(mc));
                log("已从 JAR 读取主类: " + mainClass);
            }

            Launch4jHelper.ConvertOptions options = new Launch4jHelper.ConvertOptions();
            options.jarFile = jar;
            options.outputExe = exe;
            options.mainClass = mainClass;
            options.appTitle = appTitleField.getText().trim();
            options.minJreVersion = minJreField.getText().trim();
            options.headerType = headerTypeCombo.getSelectedIndex() == 0 ? "gui" : "console";
            options.dontWrapJar = wrapModeCombo.getSelectedIndex() == 1;
            options.fileEncoding = resolveSelectedEncoding();
            options.patchChineseLogin = patchChineseLoginCheck.isSelected();

            String icon = iconPathField.getText().trim();
            if (!icon.isEmpty()) {
                options.iconFile = new File(icon);
            }

            log("JAR: " + jar.getAbsolutePath());
            log("EXE: " + exe.getAbsolutePath());
            log("主类: " + mainClass);
            log("程序类型: " + options.headerType);
            log("打包方式: " + (options.dontWrapJar ? "分离" : "嵌入"));
            // The "system" value from index 2, or null, is shown as the system default.
            log("字符编码: " + (options.fileEncoding == null || "system".equals(options.fileEncoding)
                    ? "系统默认" : options.fileEncoding));
            log("中文登录补丁: " + (options.patchChineseLogin ? "开启" : "关闭"));
            if (options.patchChineseLogin) {
                log("说明: 注入 Base64Utils（UTF-8），避免后端出现 乱码登录名（如 \ufffd\ufffd\u007fnx）");
            }

            // ensureLaunch4j must run before convert; both receive this frame as the log callback.
            launch4jHelper.ensureLaunch4j(this);
            launch4jHelper.convert(options, this);

            log("转换完成!");
            log("EXE 文件: " + exe.getAbsolutePath());
            log("说明: 目标机器需安装 JRE " + options.minJreVersion + " 或更高版本");
            // The open-output button is enabled only after a successful run.
            SwingUtilities.invokeLater(() -> {
                openOutputButton.setEnabled(true);
                JOptionPane.showMessageDialog(this, "打包成功!\n\n" + exe.getAbsolutePath(),
                        "完成", JOptionPane.INFORMATION_MESSAGE);
            });
        } catch (Exception ex) {
            // Every failure ends up here. The message and the full stack trace go to the log, and
            // a dialog shows only the message.
            log("打包失败: " + ex.getMessage());
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            log(sw.toString());
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                    "打包失败:\n" + ex.getMessage(), "错误", JOptionPane.ERROR_MESSAGE));
        } finally {
            // The finally block runs on success and on failure, so a failed run can be retried.
            // The flag clears at once, while the button is re-enabled later on the event thread.
            converting = false;
            SwingUtilities.invokeLater(() -> convertButton.setEnabled(true));
        }
    }

    private String resolveSelectedEncoding() {
        // Index -1 (no selection) also falls through to UTF-8.
        int idx = encodingCombo.getSelectedIndex();
        if (idx == 1) {
            return "GBK";
        }
        if (idx == 2) {
            return "system";
        }
        return "UTF-8";
    }

    private void openOutputDirectory() {
        String path = outputExeField.getText().trim();
        if (path.isEmpty()) {
            return;
        }
        // Opens the output file's parent folder; a bare file name has no parent and shows the
        // missing-directory warning.
        File dir = new File(path).getParentFile();
        if (dir != null && dir.exists()) {
            try {
                Desktop.getDesktop().open(dir);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, "无法打开目录: " + ex.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(this, "输出目录不存在", "提示", JOptionPane.WARNING_MESSAGE);
        }
    }

    @Override
    public void log(final String line) {
        // Safe to call from any thread. A newline is added only between entries, so the log has no
        // leading blank line, and the caret then moves to the end to scroll down.
        SwingUtilities.invokeLater(() -> {
            if (logArea.getText().length() > 0) {
                logArea.append("\n");
            }
            logArea.append(line);
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    public static void main(String[] args) {
        // The frame is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> new ZalraVioApp().setVisible(true));
    }
}
