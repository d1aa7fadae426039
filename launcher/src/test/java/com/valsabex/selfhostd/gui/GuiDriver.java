package com.valsabex.selfhostd.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Runs the launcher's window in this process (started by the tests in a server folder)
 * and drives it from standard input the way a player would: type, click, select. What
 * the window shows comes out on standard output as it changes: "log: " lines of the log
 * area, "label: ", "button: " and "address: " texts, "dialog: " for each dialog shown.
 *
 * Commands: type <button> <text> (the field beside that button), click <text>,
 * select <item>, ram <gb>, check <text>, uncheck <text>, clipboard, close.
 * This class is outside the launcher's package so the launcher's own classes, and
 * its version, come from its jar.
 */
public final class GuiDriver {
    private static final Set<Window> seen = new HashSet<>();

    public static void main(String[] args) throws Exception {
        com.valsabex.selfhostd.Launcher.main(new String[] {"--gui"});
        JFrame frame = null;
        // The window shows asynchronously, so poll every 100 ms; if several frames are showing,
        // the last one listed wins.
        while (frame == null) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) if (w instanceof JFrame && w.isShowing()) frame = (JFrame) w;
        }
        JFrame window = frame;
        // Waiting here attaches every listener before the first command is read, so no change a
        // command makes goes unreported.
        SwingUtilities.invokeAndWait(() -> watch(window));
        // A Swing timer fires on the event thread. Each dialog is reported once while it stays
        // showing; forgetting hidden ones makes a dialog shown again report again.
        new javax.swing.Timer(200, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && seen.add(w)) {
                    List<String> texts = new ArrayList<>();
                    for (Component c : all(w)) {
                        if (c instanceof JLabel && ((JLabel) c).getText() != null) texts.add(((JLabel) c).getText());
                        // A check box is always printed as "[ ] ", whatever its state.
                        if (c instanceof JCheckBox) texts.add("[ ] " + ((JCheckBox) c).getText());
                    }
                    say("dialog: " + ((JDialog) w).getTitle() + " | " + String.join(" / ", texts));
                }
            }
            seen.removeIf(w -> !w.isShowing());
        }).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // Split at the first space only, so the argument keeps its spaces; a bare command gets
            // "".
            String[] w = line.split(" ", 2);
            String arg = w.length > 1 ? w[1] : "";
            // Queued in input order and run on the event thread, where Swing components may be
            // touched.
            SwingUtilities.invokeLater(() -> run(w[0], arg));
        }
    }

    private static void run(String command, String arg) {
        try {
            switch (command) {
                case "type" -> {
                    // The button text ends at the first space and cannot hold one; with no space,
                    // substring throws and the command reports as failed. Every text field beside
                    // the button gets the text.
                    String button = arg.substring(0, arg.indexOf(' '));
                    for (Component c : all(find(AbstractButton.class, button).getParent())) {
                        if (c instanceof JTextField) ((JTextField) c).setText(arg.substring(button.length() + 1));
                    }
                }
                case "click" -> find(AbstractButton.class, arg).doClick();
                case "check", "uncheck" -> find(JCheckBox.class, arg).setSelected(command.equals("check"));
                case "select" -> find(JComboBox.class, null).setSelectedItem(arg);
                case "ram" -> find(JSpinner.class, null).setValue(Integer.parseInt(arg));
                case "clipboard" -> say("clipboard: " + Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
                case "close" -> {
                    JFrame f = find(JFrame.class, null);
                    // Sent as a closing event, so the frame's own close handling runs as when the
                    // player closes it.
                    f.dispatchEvent(new java.awt.event.WindowEvent(f, java.awt.event.WindowEvent.WINDOW_CLOSING));
                }
                default -> say("driver: unknown command " + command);
            }
        } catch (Exception e) {
            say("driver: " + command + " failed: " + e);
        }
    }

    /** Report what the window shows as it changes. */
    private static void watch(JFrame frame) {
        for (Component c : all(frame)) {
            if (c instanceof JTextArea) {
                JTextArea area = (JTextArea) c;
                say("log: " + area.getText().replace("\n", "\nlog: "));
                area.getDocument().addDocumentListener(new DocumentListener() {
                    public void insertUpdate(DocumentEvent e) {
                        try {
                            String text = e.getDocument().getText(e.getOffset(), e.getLength());
                            // A line inserted with its newline would otherwise print an empty
                            // "log: " line after it.
                            if (text.endsWith("\n")) text = text.substring(0, text.length() - 1);
                            say("log: " + text.replace("\n", "\nlog: "));
                        } catch (BadLocationException ignored) {}
                    }
                    public void removeUpdate(DocumentEvent e) {}
                    public void changedUpdate(DocumentEvent e) {}
                });
            } else if (c instanceof JTextField && !((JTextField) c).isEditable()) {
                JTextField field = (JTextField) c;
                // setText removes then inserts; only the insert reports, so each new value prints
                // once and clearing to empty prints nothing.
                field.getDocument().addDocumentListener(new DocumentListener() {
                    public void insertUpdate(DocumentEvent e) { say("address: " + field.getText()); }
                    public void removeUpdate(DocumentEvent e) {}
                    public void changedUpdate(DocumentEvent e) {}
                });
            } else if (c instanceof JLabel || c instanceof AbstractButton && !(c instanceof JCheckBox)) {
                String kind = c instanceof JLabel ? "label: " : "button: ";
                // Buttons start with null here, so only their later text changes are printed.
                String text = c instanceof JLabel ? ((JLabel) c).getText() : null;
                if (c.isVisible() && text != null && !text.isEmpty()) say(kind + text); // set before this watch began
                c.addPropertyChangeListener("text", e -> say(kind + e.getNewValue()));
            } else if (c instanceof JComboBox) {
                JComboBox<?> box = (JComboBox<?>) c;
                List<String> items = new ArrayList<>();
                for (int i = 0; i < box.getItemCount(); i++) items.add(String.valueOf(box.getItemAt(i)));
                // Listed once; items added later are not reported.
                say("targets: " + String.join(", ", items));
            }
        }
    }

    /** The first showing component of that type (with that text, when given), in any window. */
    private static <T extends Component> T find(Class<T> type, String text) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing()) continue;
            // The window itself can match, as with find(JFrame.class, null).
            if (type.isInstance(w)) return type.cast(w);
            for (Component c : all(w)) {
                if (!type.isInstance(c) || !c.isShowing()) continue;
                // Text is compared only on buttons, so a text given with any other type never
                // matches.
                if (text == null || c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return type.cast(c);
            }
        }
        throw new IllegalStateException("nothing showing: " + type.getSimpleName() + " " + text);
    }

    private static List<Component> all(Component root) {
        List<Component> out = new ArrayList<>();
        out.add(root);
        // Depth first, each container before its children.
        if (root instanceof Container) for (Component c : ((Container) root).getComponents()) out.addAll(all(c));
        return out;
    }

    private static void say(String line) {
        // The lock keeps lines from different threads whole; the flush lets the test read each
        // line at once.
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }
}
