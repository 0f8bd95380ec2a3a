import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Drives miBar's real window for the job tests: every read and write of a component runs on the event thread. */
final class Ui {
    static final String PASSWORD = "secreto123";
    final Path data; final JFrame frame;

    /** Starts the program as its users do, on that data folder, and waits for its window. */
    Ui(Path data) throws Exception { this.data = data; System.setProperty("mibar.data", data.toString()); MiBar.main(new String[0]); frame = waitFor(() -> (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof JFrame && f.isShowing()).findFirst().orElse(null)); }
    /** Starts on the folder and creates the first administrator "admin" through the login form. */
    static Ui admin(Path data) throws Exception { Ui ui = new Ui(data); ui.form("Crear administrador", "admin", PASSWORD, PASSWORD); button(ui.frame, "Ventas"); return ui; }
    /** Starts on a folder that has the administrator "admin" and logs in through the login form. */
    static Ui login(Path data) throws Exception { Ui ui = new Ui(data); ui.form("Iniciar sesión", "admin", PASSWORD); button(ui.frame, "Ventas"); return ui; }
    /** The store of the folder, with "admin" created when needed and logged in. */
    static Store store(Path data) throws Exception { Store s = new Store(data); if (s.needsSetup()) s.createUser("admin", PASSWORD.toCharArray(), true); s.login("admin", PASSWORD.toCharArray()); return s; }
    /** Fills the window's text fields in order and clicks the button. */
    void form(String action, String... texts) throws Exception { on(() -> { fill(frame, texts); return null; }); click(frame, action); }
    /** Clicks a nav entry and waits for its page title. */
    void page(String name) throws Exception { click(frame, name); waitFor(() -> all(frame, javax.swing.JLabel.class).stream().anyMatch(l -> l.getText() != null && l.getText().startsWith(name) && l.getFont().getSize() == 30)); }
    /** Sends the window's close event and waits until the window is gone. */
    void close() throws Exception { on(() -> { frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)); return null; }); waitFor(() -> !frame.isDisplayable()); }
    static void disposeAll() throws Exception { on(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; }); }

    @SuppressWarnings("unchecked") static <T> T on(Callable<T> call) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) return call.call(); Object[] out = new Object[1]; Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> { try { out[0] = call.call(); } catch (Exception e) { error[0] = e; } }); if (error[0] != null) throw error[0]; return (T) out[0];
    }
    /** Polls on the event thread until the call gives something other than null or false; 10 s at most. */
    static <T> T waitFor(Callable<T> call) throws Exception { for (int i = 0; i < 200; i++) { T t = on(call); if (t != null && !Boolean.FALSE.equals(t)) return t; Thread.sleep(50); } throw new AssertionError("timed out"); }
    static <T> List<T> all(Component c, Class<T> type) { List<T> out = new ArrayList<>(); if (type.isInstance(c)) out.add(type.cast(c)); if (c instanceof Container k) for (Component child : k.getComponents()) out.addAll(all(child, type)); return out; }
    static void fill(Component in, String... texts) { List<JTextField> fields = all(in, JTextField.class); for (int i = 0; i < texts.length; i++) if (texts[i] != null) fields.get(i).setText(texts[i]); }
    static JButton button(Component in, String text) throws Exception { return waitFor(() -> all(in, JButton.class).stream().filter(b -> text.equals(b.getText()) && b.isShowing()).findFirst().orElse(null)); }
    /** Clicks later on the event thread, so that a modal dialog it opens doesn't block the test. */
    static void click(Component in, String text) throws Exception { JButton b = button(in, text); SwingUtilities.invokeLater(b::doClick); on(() -> null); }
    static JDialog dialog(String title) throws Exception { return waitFor(() -> (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())).findFirst().orElse(null)); }
    /** Fills the dialog's text fields in order (null skips one) and presses its dialogAccept button. */
    static void accept(JDialog d, String... texts) throws Exception { on(() -> { fill(d, texts); all(d, JButton.class).stream().filter(b -> "dialogAccept".equals(b.getName())).findFirst().get().doClick(); return null; }); }
    /** The text of the notice with that title, which is then closed. */
    static String notice(String title) throws Exception { JDialog d = dialog(title); String text = on(() -> all(d, JTextArea.class).get(0).getText()); accept(d); return text; }
    /** Answers the open file chooser with that file. */
    static void choose(File file) throws Exception { JFileChooser c = waitFor(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing).flatMap(w -> all(w, JFileChooser.class).stream()).findFirst().orElse(null)); on(() -> { c.setSelectedFile(file); c.approveSelection(); return null; }); }
    /** The rows of the first table in the component, cells joined by " | ". */
    static List<String> rows(Component in) throws Exception { return on(() -> { JTable t = all(in, JTable.class).get(0); List<String> out = new ArrayList<>(); for (int r = 0; r < t.getRowCount(); r++) { StringBuilder s = new StringBuilder(); for (int c = 0; c < t.getColumnCount(); c++) s.append(c == 0 ? "" : " | ").append(t.getValueAt(r, c)); out.add(s.toString()); } return out; }); }
}
