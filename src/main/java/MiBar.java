/*
 * Runs a Swing desktop application for a bar. It shows a login or first-administrator screen, then
 * a sidebar dashboard whose pages (sales per table, tickets, products, expenses, statistics,
 * users) read and write through a Store. main calls theme to install look-and-feel defaults, then
 * on the event thread builds the Store from a data directory and opens the frame. Each show method
 * builds a fresh component tree and passes it to page, which swaps the content panel and
 * highlights the matching sidebar button. Button actions run through safe, so any exception
 * becomes a modal notice built by dialog. Custom-painted nested classes (buttons, product cards,
 * scroll bars, combo boxes, the chart) share the colour constants to keep one look.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class MiBar {
    /**
     * Palette shared by the instance code and by the static nested UI classes, which read these
     * constants directly while painting.
     */
    static final Color BG = new Color(245, 247, 249), PANEL = Color.WHITE, EDGE = new Color(225, 232, 237);
    static final Color INK = new Color(28, 43, 52), MUTED = new Color(103, 120, 131), ACCENT = new Color(19, 124, 96);
    /**
     * frame is created in open; root, content and pageTitle only exist once dashboard has run.
     * page writes to pageTitle and content, so it can only be called after a successful login.
     */
    private final Store store; private JFrame frame; private JPanel root, content; private JLabel pageTitle;
    /**
     * These sales-page components are replaced on every showSales call; refreshCart and the cart
     * actions always act on the most recently built set.
     */
    private JComboBox<String> tableChoice; private DefaultTableModel cartModel; private JTable cartTable; private JLabel total;
    /**
     * Maps each sidebar label, without its numeric prefix, to its button in insertion order.
     * dashboard clears it because the sidebar is rebuilt after every login.
     */
    private final Map<String, JButton> navigation = new LinkedHashMap<>();
    /**
     * category is never reset by showSales, so the chosen Bebidas/Comidas filter survives page
     * switches, while the search field is rebuilt empty each time.
     */
    private JButton drinksButton, foodButton; private JPanel productGrid; private String category = "Bebidas"; private JTextField search;
    /**
     * Survives rebuilds of the sales page, so showSales can reselect the table the user last
     * worked on.
     */
    private String selectedTable = "Mesa 1";
    /**
     * store may be null: main builds an instance with no store only to show a startup error
     * notice.
     */
    MiBar(Store store) { this.store = store; }

    public static void main(String[] args) {
        // The data directory comes from the mibar.data system property, then bardesk.data, then a
        // relative "datos" folder. If building the Store or opening the window throws, a
        // store-less instance shows the exception message in a notice instead.
        theme(); SwingUtilities.invokeLater(() -> { try { new MiBar(new Store(Paths.get(System.getProperty("mibar.data", System.getProperty("bardesk.data", "datos"))))).open(); }
        catch (Exception e) { new MiBar(null).notice("No se pudo abrir miBar", "No se pudo iniciar la aplicación.\n" + e.getMessage() + "\n\nLos datos existentes no se han sustituido."); } });
    }
    /**
     * Must run before any component is created, because Swing components read UIManager defaults
     * when they install their UI delegates.
     */
    static void theme() {
        // These keys hold binary class names, so Swing loads the nested classes reflectively and
        // calls their public static createUI for each new scroll bar or combo box.
        UIManager.put("ScrollBarUI", "MiBar$ModernScrollUI"); UIManager.put("ScrollBar.width", 12);
        UIManager.put("ComboBoxUI", "MiBar$ModernComboUI");
        UIManager.put("Panel.background", BG); UIManager.put("OptionPane.background", BG);
        UIManager.put("OptionPane.messageForeground", INK); UIManager.put("Label.foreground", INK);
        UIManager.put("Label.font", new Font("Segoe UI", Font.PLAIN, 14));
        // Gives each listed component type the same 14-point font, white background and ink
        // foreground.
        for (String key : new String[]{"Button","ToggleButton","TextField","PasswordField","ComboBox","Spinner","List","Table","TextArea","CheckBox"}) {
            UIManager.put(key + ".font", new Font("Segoe UI", Font.PLAIN, 14)); UIManager.put(key + ".background", PANEL); UIManager.put(key + ".foreground", INK); }
        UIManager.put("TextField.caretForeground", INK); UIManager.put("PasswordField.caretForeground", INK); UIManager.put("TextArea.caretForeground", INK);
        UIManager.put("Table.selectionBackground", new Color(222, 243, 234)); UIManager.put("Table.selectionForeground", INK);
        UIManager.put("Table.gridColor", EDGE); UIManager.put("TableHeader.background", PANEL); UIManager.put("TableHeader.foreground", MUTED);
        UIManager.put("TableHeader.font", new Font("Segoe UI", Font.BOLD, 13)); UIManager.put("ScrollPane.border", new LineBorder(EDGE));
        UIManager.put("TextField.border", new CompoundBorder(new LineBorder(EDGE), new EmptyBorder(8,8,8,8)));
    // Reuses the border object installed on the line above, so it must stay after the
    // TextField.border entry.
    UIManager.put("PasswordField.border", UIManager.getBorder("TextField.border"));
        UIManager.put("ComboBox.selectionBackground", EDGE);
    }

    private void open() {
        // DO_NOTHING_ON_CLOSE leaves closing to the listener below, so the store is closed before
        // the window goes away.
        frame = new JFrame("miBar · Gestión de bares"); frame.setIconImages(Brand.icons()); frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.setMinimumSize(new Dimension(1080, 720)); frame.setSize(1380, 900); frame.setLocationRelativeTo(null);
        // If store.close throws, dispose is skipped and the window stays open while the error is
        // shown.
        frame.addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent e) { try { store.close(); frame.dispose(); } catch (Exception ex) { error(ex); } }});
        // The login card is installed before the frame becomes visible, so an empty frame never
        // appears.
        showLogin(); frame.setVisible(true);
    }
    /**
     * Like Runnable, but allowed to throw checked exceptions, so button handlers can call Store
     * methods directly and leave error reporting to safe.
     */
    interface Action { void run() throws Exception; }
    /**
     * Central error path for UI actions: any exception becomes a modal notice, so the action is
     * simply abandoned at the point it threw.
     */
    private void safe(Action a) { try { a.run(); } catch (Exception e) { error(e); } }
    /**
     * Exceptions without a message get a generic sentence instead of showing "null".
     */
    private void error(Exception e) { notice("Revisa este paso", e.getMessage() == null ? "No se ha podido completar la acción." : e.getMessage()); }
    private JPanel message(String text) {
        JPanel panel = new JPanel(new BorderLayout()); panel.setOpaque(false);
        JTextArea area = new JTextArea(text); area.setFont(new Font("Segoe UI", Font.PLAIN, 15)); area.setForeground(MUTED);
        area.setEditable(false); area.setFocusable(false); area.setOpaque(false); area.setLineWrap(true);
        // Setting a 440-pixel width before asking for the preferred size makes the wrapped text
        // area compute its height for that width, so long messages grow downward instead of
        // sideways.
        area.setWrapStyleWord(true); area.setColumns(36); area.setSize(new Dimension(440, Short.MAX_VALUE));
        // Adds 6 pixels of slack and never goes below 48 pixels, so even a one-word message keeps
        // some height.
        area.setPreferredSize(new Dimension(440, Math.max(48, area.getPreferredSize().height + 6))); panel.add(area); return panel;
    }
    /**
     * Lays out header at NORTH, body at CENTER and buttons at SOUTH. dialog depends on those
     * BorderLayout positions to find the drag handle and the accept button. The close button and
     * Cancel both run close; only the accept button runs accept.
     */
    private JPanel dialogPanel(String title, Component body, String action, boolean cancel, Runnable accept, Runnable close) {
        JPanel shell = new JPanel(new BorderLayout(0, 22)); shell.setBackground(BG);
        shell.setBorder(new CompoundBorder(new LineBorder(EDGE, 1, true), new EmptyBorder(24, 26, 22, 26)));
        JPanel header = new JPanel(new BorderLayout(14, 0)); header.setOpaque(false);
        JLabel logo = new JLabel(new ImageIcon(Brand.icon(42))); header.add(logo, BorderLayout.WEST);
        JPanel text = new JPanel(new GridLayout(2, 1, 0, 2)); text.setOpaque(false);
        text.add(label("miBar", 12, ACCENT)); text.add(label(title, 22, INK)); header.add(text);
        // The header close button runs the same callback as Cancel, so both leave the dialog
        // unaccepted.
        JButton closeButton = button("×", () -> close.run()); closeButton.setToolTipText("Cerrar");
        closeButton.getAccessibleContext().setAccessibleName("Cerrar diálogo"); header.add(closeButton, BorderLayout.EAST); shell.add(header, BorderLayout.NORTH);
        shell.add(body);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0)); actions.setOpaque(false);
        if (cancel) actions.add(button("Cancelar", () -> close.run()));
        // The component name is how dialog later finds this button among the SOUTH panel's
        // children to make it the default button.
        JButton acceptButton = primary(action, () -> accept.run()); acceptButton.setName("dialogAccept"); actions.add(acceptButton); shell.add(actions, BorderLayout.SOUTH);
        return shell;
    }
    /**
     * Shows a modal, borderless dialog and blocks until it is disposed. It returns true only when
     * the accept button was pressed; Escape, Cancel and the header close button all dispose it
     * while the flag stays false.
     */
    private boolean dialog(String title, Component body, String action, boolean cancel) {
        // The currently active window is used as owner so a dialog opened from another dialog
        // stacks above it; the main frame is the fallback.
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(); if (owner == null) owner = frame;
        JDialog d = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        d.setUndecorated(true); d.setIconImages(Brand.icons()); d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // A one-element array gives the lambdas a mutable result slot, since captured locals must
        // be effectively final.
        boolean[] accepted = new boolean[1]; JPanel panel = dialogPanel(title, body, action, cancel, () -> { accepted[0] = true; d.dispose(); }, d::dispose);
        d.setContentPane(panel);
        // Escape disposes without setting the accepted flag, so it behaves like Cancel.
        d.getRootPane().registerKeyboardAction(e -> d.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Makes the accept button the root pane's default button, so Enter confirms the dialog.
        for (Component c : ((JPanel)((BorderLayout)panel.getLayout()).getLayoutComponent(BorderLayout.SOUTH)).getComponents()) if (c instanceof JButton b && "dialogAccept".equals(b.getName())) d.getRootPane().setDefaultButton(b);
        // The undecorated dialog is moved by dragging its header.
        Component drag = ((BorderLayout)panel.getLayout()).getLayoutComponent(BorderLayout.NORTH); MouseAdapter mouse = new MouseAdapter() {
            // The press point, taken in dialog coordinates, is the grab offset. It is subtracted so
            // the dialog does not jump under the cursor while dragging.
            Point start; public void mousePressed(MouseEvent e) { start = SwingUtilities.convertPoint(drag, e.getPoint(), d); } public void mouseDragged(MouseEvent e) { if (start != null) { Point point = e.getLocationOnScreen(); d.setLocation(point.x - start.x, point.y - start.y); } } };
        // The same adapter receives both the press and the drag events, so they share the stored
        // start point.
        drag.addMouseListener(mouse); drag.addMouseMotionListener(mouse);
        // After packing, width is forced to at least 480 pixels while the packed height is kept.
        d.pack(); d.setMinimumSize(new Dimension(480, d.getHeight())); d.setSize(Math.max(480, d.getWidth()), d.getHeight());
        // Rounded window corners need per-pixel shaping support; where the platform lacks it
        // setShape throws and the dialog simply stays rectangular.
        try { d.setShape(new RoundRectangle2D.Double(0, 0, d.getWidth(), d.getHeight(), 22, 22)); } catch (UnsupportedOperationException ignored) {}
        // setVisible blocks here because the dialog is application-modal, so accepted[0] is read
        // only after the user has closed it.
        d.setLocationRelativeTo(owner); d.setVisible(true); return accepted[0];
    }
    /**
     * A single "Entendido" button with no Cancel, used for errors and confirmations; its return
     * value is ignored.
     */
    private void notice(String title, String text) { dialog(title, message(text), "Entendido", false); }
    /**
     * Returns the field text when accepted, which may be an empty string, and null when the dialog
     * is cancelled or escaped.
     */
    private String prompt(String title, String hint) {
        JTextField field = new JTextField(26); JPanel p = new JPanel(new BorderLayout(0, 12)); p.add(label(hint, 15, MUTED), BorderLayout.NORTH); p.add(field);
        // The focus request is queued because the field is not displayed yet; it runs from the
        // modal dialog's event loop once the dialog is showing.
        SwingUtilities.invokeLater(field::requestFocusInWindow); return dialog(title, p, "Añadir", true) ? field.getText() : null;
    }
    /**
     * Text of size 22 or more is bold, which makes titles bold without a separate style argument.
     */
    private JLabel label(String text, int size, Color color) { JLabel l = new JLabel(text); l.setFont(new Font("Segoe UI", size >= 22 ? Font.BOLD : Font.PLAIN, size)); l.setForeground(color); return l; }
    /**
     * A button that paints its own rounded background and outline. Content-area filling and
     * opacity are turned off so the look-and-feel paints nothing behind it, and the "primary"
     * client property switches it to the accent fill.
     */
    static class SoftButton extends JButton {
        SoftButton(String text) { super(text); setContentAreaFilled(false); setOpaque(false); setFocusPainted(false); setRolloverEnabled(true); setBorder(new EmptyBorder(12,17,12,17)); setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            boolean primary = Boolean.TRUE.equals(getClientProperty("primary"));
            // Fill priority: primary buttons use the accent, darker on rollover; others use a
            // light green when selected, a paler green on rollover, and otherwise their background
            // colour.
            Color fill = primary ? (getModel().isRollover() ? new Color(13,98,75) : ACCENT) : isSelected() ? new Color(222,243,234) : getModel().isRollover() ? new Color(237,245,241) : getBackground();
            g.setColor(fill); g.fillRoundRect(0, 0, getWidth()-1, getHeight()-1, 16, 16);
            // Focus is shown with a 2-pixel accent outline; primary buttons otherwise draw the
            // outline in their own fill colour so it is invisible.
            g.setColor(hasFocus() ? ACCENT : primary ? fill : isSelected() ? new Color(169,219,200) : EDGE); g.setStroke(new BasicStroke(hasFocus() ? 2f : 1f)); g.drawRoundRect(1,1,getWidth()-3,getHeight()-3,16,16);
            if (isSelected() && Boolean.TRUE.equals(getClientProperty("nav"))) { g.setColor(ACCENT); g.fillRoundRect(0, 10, 4, getHeight()-20, 4, 4); }
            // The shape is drawn on a copy of the graphics that is then disposed, and the
            // inherited painting draws only the label on top because content-area filling is off.
            g.dispose(); super.paintComponent(graphics);
        }
    }
    /**
     * Every button created here routes its action through safe, so thrown exceptions appear as
     * notices instead of reaching the event thread.
     */
    private JButton button(String text, Action action) { JButton b = new SoftButton(text); b.setBackground(PANEL); b.setForeground(INK); b.addActionListener(e -> safe(action)); return b; }
    /**
     * Sets the client property that SoftButton.paintComponent checks to choose the accent fill and
     * white text.
     */
    private JButton primary(String text, Action action) { JButton b = button(text, action); b.putClientProperty("primary", true); b.setBackground(ACCENT); b.setForeground(Color.WHITE); return b; }
    private JPanel flow(Component... components) { JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5)); for (Component c : components) p.add(c); return p; }
    private JPanel column() { JPanel p = new JPanel(); p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS)); return p; }
    /**
     * Takes alternating label text and component, producing one grid row per pair. The label
     * entries must be Strings and the count must be even; for example form("Usuario", user,
     * "Contraseña", password) yields two rows of two cells.
     */
    private JPanel form(Object... parts) {
        JPanel p = new JPanel(new GridLayout(0, 2, 14, 14)); p.setBorder(new EmptyBorder(15,10,15,10));
        for (int i = 0; i < parts.length; i += 2) { p.add(new JLabel((String) parts[i])); p.add((Component) parts[i+1]); }
        return p;
    }
    /**
     * The dialog title is the action text and the accept button always reads "Guardar".
     */
    private boolean confirm(Component body, String action) { return dialog(action, body, "Guardar", true); }
    /**
     * Every cell is read-only: tables only display data, and all changes go through dialogs and
     * the Store.
     */
    private DefaultTableModel model(String... columns) { return new DefaultTableModel(columns, 0) { @Override public boolean isCellEditable(int row, int column) { return false; }}; }
    /**
     * Matches exact header text; a renamed header loses its right alignment in both header and
     * cells.
     */
    private static boolean numericColumn(String column) { return Arrays.asList("Ud.","Precio","Importe","Total","Precio final","Importe total","Ingresos","Gastos","Balance","IVA","Base","Cobrado","Sin IVA").contains(column); }
    /**
     * Creates the styled read-only table used on every page, with an empty-state message, zebra
     * rows and hover highlighting tracked through the "hoverRow" client property.
     */
    private JTable table(DefaultTableModel model) {
        JTable t = new JTable(model) {
            @Override protected void paintComponent(Graphics g) { super.paintComponent(g); if (getRowCount() == 0) {
                Graphics2D g2=(Graphics2D)g.create(); g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON); g2.setColor(MUTED); g2.setFont(new Font("Segoe UI",Font.PLAIN,14));
                // Any four-column model whose first header is "Producto" (the cart and the product
                // list) gets the add-products hint; all others get a generic message. The text is
                // centred horizontally but kept 16 pixels from the left, and its baseline is half
                // the height clamped between 40 and 100 pixels.
                String c=model.getColumnName(0),m=c.equals("Producto")&&model.getColumnCount()==4?"Añade productos para empezar":"Todavía no hay registros"; int w=g2.getFontMetrics().stringWidth(m); g2.drawString(m,Math.max(16,(getWidth()-w)/2),Math.min(100,Math.max(40,getHeight()/2))); g2.dispose(); }}};
        // Single selection matters because the action buttons map the selected row index back to
        // list elements.
        t.setRowHeight(48); t.setFillsViewportHeight(true); t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); t.setShowGrid(false); t.setIntercellSpacing(new Dimension(0,0)); t.setBackground(Color.WHITE);
        t.getTableHeader().setReorderingAllowed(false); t.getTableHeader().setPreferredSize(new Dimension(100,46));
        // Header cells follow the same numeric-column rule as the body so the titles line up with
        // right-aligned amounts.
        t.getTableHeader().setDefaultRenderer((table,value,selected,focus,row,column) -> { JLabel h=new JLabel(String.valueOf(value)); h.setOpaque(true); h.setBackground(new Color(240,245,243)); h.setForeground(MUTED); h.setFont(new Font("Segoe UI",Font.BOLD,12)); h.setBorder(new EmptyBorder(0,14,0,14)); h.setHorizontalAlignment(numericColumn(table.getColumnName(column))?SwingConstants.RIGHT:SwingConstants.LEFT); return h; });
        // Focus is passed as false to the default renderer and then drawn as an accent line
        // border. Background precedence is selected, then hovered, then alternating white and pale
        // rows. A Balance cell is red when its text starts with "-", otherwise accent. The first
        // column, Total and Balance are bold, and the full text becomes the tooltip for truncated
        // cells.
        t.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() { public Component getTableCellRendererComponent(JTable table,Object value,boolean selected,boolean focus,int row,int column) { JLabel l=(JLabel)super.getTableCellRendererComponent(table,value,selected,false,row,column); boolean hover=Objects.equals(table.getClientProperty("hoverRow"),row); String name=table.getColumnName(column); String s=value==null?"":value.toString(); l.setBorder(new EmptyBorder(0,14,0,14)); l.setBackground(selected?new Color(218,240,229):hover?new Color(237,246,241):row%2==0?Color.WHITE:new Color(249,251,250)); l.setForeground(name.equals("Balance")?(s.startsWith("-")?new Color(185,53,73):ACCENT):selected?ACCENT:INK); l.setFont(new Font("Segoe UI",column==0||name.equals("Total")||name.equals("Balance")?Font.BOLD:Font.PLAIN,14)); l.setHorizontalAlignment(numericColumn(name)?SwingConstants.RIGHT:SwingConstants.LEFT); l.setToolTipText(s); if(focus)l.setBorder(new CompoundBorder(new LineBorder(ACCENT),new EmptyBorder(0,13,0,13))); return l; }});
        // rowAtPoint gives -1 below the last row; the table repaints only when the hovered row
        // changes, so mouse moves within one row cost nothing.
        t.addMouseMotionListener(new MouseMotionAdapter() { public void mouseMoved(MouseEvent event) { int row=t.rowAtPoint(event.getPoint()); if(!Objects.equals(t.getClientProperty("hoverRow"),row)) { t.putClientProperty("hoverRow",row); t.repaint(); }}});
        // Setting -1 on exit clears the highlight, since no row has that index.
        t.addMouseListener(new MouseAdapter() { public void mouseExited(MouseEvent event) { t.putClientProperty("hoverRow",-1); t.repaint(); }});
        return t;
    }
    /**
     * Public and static with a static createUI so UIManager can instantiate it from the class name
     * given in theme; each scroll bar gets its own instance because BasicScrollBarUI keeps per-bar
     * state.
     */
    public static class ModernScrollUI extends BasicScrollBarUI {
        public static ComponentUI createUI(JComponent component) { return new ModernScrollUI(); }
        /**
         * Thickness is 12 pixels across and 48 along the bar.
         */
        @Override public Dimension getPreferredSize(JComponent component) { return ((JScrollBar)component).getOrientation()==JScrollBar.VERTICAL?new Dimension(12,48):new Dimension(48,12);} 
        @Override protected void installDefaults() { super.installDefaults(); scrollbar.setOpaque(false); scrollbar.setBorder(null);} 
        /**
         * Both arrow buttons are zero-sized and unfocusable, so the bar is thumb-only.
         */
        @Override protected JButton createDecreaseButton(int orientation){return invisibleArrow();} 
        @Override protected JButton createIncreaseButton(int orientation){return invisibleArrow();} 
        private JButton invisibleArrow(){JButton b=new JButton();Dimension d=new Dimension(0,0);b.setPreferredSize(d);b.setMinimumSize(d);b.setMaximumSize(d);b.setFocusable(false);return b;}
        /**
         * Keeps the thumb at least 28 pixels long, so it stays grabbable on very long content.
         */
        @Override protected Dimension getMinimumThumbSize(){return new Dimension(28,28);} 
        /**
         * The track is left unpainted so the container's background shows through the non-opaque
         * bar.
         */
        @Override protected void paintTrack(Graphics graphics, JComponent component, Rectangle bounds) { }
        /**
         * Nothing is drawn for an empty thumb rectangle or a disabled bar.
         */
        @Override protected void paintThumb(Graphics graphics, JComponent component, Rectangle bounds) { if(bounds.isEmpty()||!scrollbar.isEnabled())return; Graphics2D g=(Graphics2D)graphics.create();g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            // The colour shows state: accent while dragging, mid green on hover, grey otherwise.
            g.setColor(isDragging?ACCENT:isThumbRollover()?new Color(91,160,140):new Color(186,202,198)); boolean vertical=scrollbar.getOrientation()==JScrollBar.VERTICAL;
            // The thumb is inset 3 pixels across the bar and 1 pixel along it, with each size kept
            // at least 1 pixel.
            g.fillRoundRect(bounds.x+(vertical?3:1),bounds.y+(vertical?1:3),Math.max(1,bounds.width-(vertical?6:2)),Math.max(1,bounds.height-(vertical?2:6)),8,8);g.dispose();}
        /**
         * The base class only records the rollover flag, so the bar is repainted here to show the
         * hover colour at once.
         */
        @Override protected void setThumbRollover(boolean rollover){super.setThumbRollover(rollover);if(scrollbar!=null)scrollbar.repaint();}
    }
    /**
     * Combo box UI installed through theme for every combo box: a custom chevron arrow, a rounded
     * light border, a 40-pixel minimum height and a padded list renderer.
     */
    public static class ModernComboUI extends BasicComboBoxUI {
        public static ComponentUI createUI(JComponent component) { return new ModernComboUI(); }
        /**
         * The arrow is a chevron of two strokes meeting 2 pixels below the button centre, spanning
         * 4 pixels either side; its colour switches to muted when the combo box is disabled.
         */
        @Override protected JButton createArrowButton() { JButton b=new JButton(){@Override protected void paintComponent(Graphics graphics){Graphics2D g=(Graphics2D)graphics.create();g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);g.setColor(getModel().isRollover()?new Color(225,244,235):Color.WHITE);g.fillRect(0,0,getWidth(),getHeight());g.setColor(isEnabled()?ACCENT:MUTED);g.setStroke(new BasicStroke(1.7f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));int x=getWidth()/2,y=getHeight()/2;g.drawLine(x-4,y-2,x,y+2);g.drawLine(x,y+2,x+4,y-2);g.dispose();}};b.setPreferredSize(new Dimension(30,30));b.setBorder(new EmptyBorder(0,0,0,0));b.setContentAreaFilled(false);b.setFocusable(false);b.setRolloverEnabled(true);return b;}
        @Override protected void installDefaults(){super.installDefaults();comboBox.setBackground(Color.WHITE);comboBox.setBorder(new CompoundBorder(new LineBorder(EDGE,1,true),new EmptyBorder(2,4,2,4)));}
        /**
         * The height is raised to at least 40 pixels and 8 pixels are added to the width for the
         * rounded border padding.
         */
        @Override public Dimension getPreferredSize(JComponent component){Dimension size=super.getPreferredSize(component);size.height=Math.max(40,size.height);size.width+=8;return size;}
        /**
         * Index -1 is the value painted in the closed box itself, so it gets 4-pixel vertical
         * padding instead of the 9 used for popup rows.
         */
        @Override protected ListCellRenderer<Object> createRenderer(){return new DefaultListCellRenderer(){public Component getListCellRendererComponent(JList<?> list,Object value,int index,boolean selected,boolean focus){JLabel label=(JLabel)super.getListCellRendererComponent(list,value,index,selected,focus);label.setBorder(new EmptyBorder(index<0?4:9,10,index<0?4:9,10));label.setFont(new Font("Segoe UI",selected?Font.BOLD:Font.PLAIN,14));label.setBackground(selected?new Color(225,244,235):Color.WHITE);label.setForeground(selected?ACCENT:INK);return label;}};}
        /**
         * The popup's scroller uses the same thumb-only scroll bar and a 36-pixel wheel step.
         */
        @Override protected ComboPopup createPopup(){return new BasicComboPopup(comboBox){@Override protected JScrollPane createScroller(){JScrollPane pane=new JScrollPane(list,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);pane.setBorder(new EmptyBorder(4,4,4,4));pane.getViewport().setBackground(Color.WHITE);pane.getVerticalScrollBar().setUI(new ModernScrollUI());pane.getVerticalScrollBar().setUnitIncrement(36);return pane;}@Override protected void configurePopup(){super.configurePopup();setBorder(new LineBorder(EDGE,1,true));setBackground(Color.WHITE);}};}
    }
    /**
     * Wraps a component in a borderless scroll pane with thumb-only scroll bars on the background
     * colour.
     */
    private JScrollPane scroll(Component component) {
        JScrollPane pane = new JScrollPane(component); pane.setBorder(BorderFactory.createEmptyBorder());
        pane.setViewportBorder(null);
        // A table's header is installed as the column header view here so it stays visible while
        // the rows scroll.
        if (component instanceof JTable) pane.setColumnHeaderView(((JTable) component).getTableHeader());
        pane.getViewport().setBackground(BG);
        // Both bars are set to a 12-pixel thickness and scroll 24 pixels per unit, whatever the
        // look-and-feel default.
        for (JScrollBar bar : new JScrollBar[]{pane.getVerticalScrollBar(), pane.getHorizontalScrollBar()}) { bar.setUI(new ModernScrollUI()); bar.setOpaque(false); bar.setBorder(null); bar.setUnitIncrement(24); bar.setPreferredSize(bar.getOrientation()==JScrollBar.VERTICAL?new Dimension(12,0):new Dimension(0,12)); }
        // Fills the corner where both bars meet with the background so no default-coloured square
        // appears.
        JPanel corner = new JPanel(); corner.setBackground(BG); pane.setCorner(JScrollPane.LOWER_RIGHT_CORNER, corner); return pane;
    }
    /**
     * Builds a split pane whose divider is a plain strip with a short rounded grip that turns
     * accent on hover.
     */
    private JSplitPane modernSplit(int orientation, Component a, Component b) {
        JSplitPane split = new JSplitPane(orientation,a,b); split.setUI(new BasicSplitPaneUI() {
            @Override public BasicSplitPaneDivider createDefaultDivider(){ BasicSplitPaneDivider divider=new BasicSplitPaneDivider(this){ private boolean hover; { setBorder(null); addMouseListener(new MouseAdapter(){ public void mouseEntered(MouseEvent e){hover=true;repaint();} public void mouseExited(MouseEvent e){hover=false;repaint();}});}
                // The local named vertical is true for a HORIZONTAL_SPLIT, whose divider is an
                // upright strip; the grip is 3 pixels thick and up to 44 pixels long, centred on
                // the divider.
                @Override public void paint(Graphics g){Graphics2D g2=(Graphics2D)g.create();g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);g2.setColor(BG);g2.fillRect(0,0,getWidth(),getHeight());boolean vertical=split.getOrientation()==JSplitPane.HORIZONTAL_SPLIT;g2.setColor(hover?ACCENT:new Color(209,222,217));if(vertical)g2.fillRoundRect((getWidth()-3)/2,Math.max(0,(getHeight()-44)/2),3,Math.min(44,getHeight()),3,3);else g2.fillRoundRect(Math.max(0,(getWidth()-44)/2),(getHeight()-3)/2,Math.min(44,getWidth()),3,3,3);g2.dispose();}};
 return divider; }
        });
        // The 16-pixel divider leaves room around the 3-pixel grip, and continuous layout resizes
        // both sides while dragging.
        split.setBorder(null); split.setDividerSize(16); split.setContinuousLayout(true); split.setOneTouchExpandable(false); return split;
    }
    /**
     * needsSetup chooses between creating the first administrator (with a repeated password) and a
     * normal login; both paths end in dashboard after a successful login.
     */
    private void showLogin() {
        boolean first = store.needsSetup(); JPanel base = new JPanel(new GridBagLayout()); JPanel card = column();
        card.setBorder(new CompoundBorder(new LineBorder(EDGE), new EmptyBorder(35,40,35,40)));
        JLabel logo = label("miBar", 40, ACCENT); logo.setIcon(new ImageIcon(Brand.icon(52))); logo.setIconTextGap(14);
        card.add(logo); card.add(Box.createVerticalStrut(12));
        card.add(label(first ? "Prepara tu bar" : "Todo tu bar, en un solo lugar", 22, INK)); card.add(Box.createVerticalStrut(12));
        card.add(new JLabel(first ? "Crea tu primera cuenta de administrador." : "Introduce tu usuario y contraseña para continuar."));
        JTextField user = new JTextField(22); JPasswordField password = new JPasswordField(22), repeat = new JPasswordField(22);
        card.add(first ? form("Usuario", user, "Contraseña (mín. 8)", password, "Repetir contraseña", repeat) : form("Usuario", user, "Contraseña", password));
        JButton action = primary(first ? "Crear administrador" : "Iniciar sesión", () -> {
            // Passwords are read as char arrays; in login mode the repeat field is never shown, so
            // its array is just empty.
            char[] firstPassword = password.getPassword(); char[] secondPassword = repeat.getPassword();
            // In setup mode the administrator is created and then logged in with the same
            // credentials, so the same login check covers both modes.
            try { if (first) {
                if (!Arrays.equals(firstPassword, secondPassword)) throw new IllegalArgumentException("Las contraseñas no coinciden.");
                store.createUser(user.getText(), firstPassword, true);
            } if (!store.login(user.getText(), firstPassword)) throw new IllegalArgumentException("Usuario o contraseña incorrectos."); dashboard();
            } finally { Arrays.fill(firstPassword,'\0'); Arrays.fill(secondPassword,'\0'); password.setText(""); repeat.setText(""); }
        });
        card.add(action); card.add(Box.createVerticalStrut(20)); card.add(label("Datos locales · Pedidos por mesa · Tickets guardados", 13, MUTED));
        // Making the action the default button lets Enter submit the card.
        base.add(card); frame.setContentPane(base); frame.getRootPane().setDefaultButton(action); frame.revalidate(); frame.repaint();
    }
    private void dashboard() {
        // The login default button is removed so Enter on the dashboard cannot trigger the hidden
        // login action.
        navigation.clear(); frame.getRootPane().setDefaultButton(null); root = new JPanel(new BorderLayout(0,0));
        JPanel side = column(); side.setPreferredSize(new Dimension(205, 0)); side.setBorder(new EmptyBorder(30, 18, 22, 18));
        side.setBackground(PANEL); JLabel logo = label("miBar", 30, ACCENT); logo.setIcon(new ImageIcon(Brand.icon(38))); logo.setIconTextGap(10);
        side.add(logo); side.add(Box.createVerticalStrut(8)); side.add(label(store.isAdmin() ? "ADMINISTRACIÓN" : "TRABAJADOR", 12, MUTED));
        side.add(Box.createVerticalStrut(35));
        // Each button's glyph is its position in the navigation map, so this order picks the
        // icons: 0 Ventas, 1 Tickets, then 2 to 5 for the admin-only pages.
        nav(side, "01   Ventas", this::showSales); nav(side, "02   Tickets", this::showTickets);
        // Users who are not administrators only get the Ventas and Tickets pages.
        if (store.isAdmin()) { nav(side, "03   Productos", this::showProducts); nav(side, "04   Gastos", this::showExpenses); nav(side, "05   Estadísticas", this::showStats); nav(side, "06   Usuarios", this::showUsers); }
        side.add(Box.createVerticalGlue()); side.add(accountPanel()); root.add(side, BorderLayout.WEST);
        JPanel main = new JPanel(new BorderLayout(0,18)); main.setBorder(new EmptyBorder(25,25,20,25));
        pageTitle = label("Ventas", 30, INK); main.add(pageTitle, BorderLayout.NORTH);
        content = new JPanel(new BorderLayout()); main.add(content, BorderLayout.CENTER);
        main.add(label("Guardado local automático", 12, MUTED), BorderLayout.SOUTH); root.add(main); frame.setContentPane(root);
        // Sales is the first page shown; frame revalidation comes after it so the new root is laid
        // out with its content.
        showSales(); frame.revalidate(); frame.repaint();
    }
    /**
     * Sidebar button that paints a small line icon chosen by glyph plus its label, with an accent
     * fill when selected.
     */
    static class NavigationButton extends JButton {
        final int glyph;
        NavigationButton(String text, int glyph){super(text);this.glyph=glyph;setContentAreaFilled(false);setBorder(new EmptyBorder(0,0,0,0));setFocusPainted(false);setRolloverEnabled(true);setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));}
        /**
         * A background is painted only when selected, hovered or focused; the icon is drawn on a
         * separate graphics copy translated 15 pixels in and centred vertically.
         */
        @Override protected void paintComponent(Graphics graphics){Graphics2D g=(Graphics2D)graphics.create();g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);int w=getWidth(),h=getHeight();boolean hover=getModel().isRollover();if(isSelected()||hover||hasFocus()){g.setColor(isSelected()?ACCENT:new Color(242,246,244));g.fillRoundRect(0,0,w,h,14,14);}if(hasFocus()){g.setColor(ACCENT);g.drawRoundRect(1,1,w-3,h-3,14,14);}g.setColor(isSelected()?Color.WHITE:new Color(111,130,138));g.setStroke(new BasicStroke(1.6f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));Graphics2D icon=(Graphics2D)g.create();icon.translate(15,h/2-9);
            switch(glyph){case 0->{icon.drawRoundRect(1,3,17,14,3,3);icon.drawLine(1,8,18,8);icon.drawLine(5,12,8,12);}
                case 1->{icon.drawRoundRect(3,0,13,19,2,2);icon.drawLine(6,5,13,5);icon.drawLine(6,9,13,9);icon.drawLine(6,13,10,13);}
                case 2->{for(int yy=0;yy<=11;yy+=11)for(int xx=0;xx<=11;xx+=11)icon.drawRoundRect(xx,yy,7,7,2,2);}
                case 3->{icon.drawRoundRect(0,4,19,13,3,3);icon.drawLine(3,4,3,1);icon.drawLine(3,1,15,1);icon.drawRoundRect(12,8,7,5,2,2);}
                case 4->{icon.drawLine(1,19,1,1);icon.drawLine(1,19,19,19);icon.drawLine(5,14,9,9);icon.drawLine(9,9,13,12);icon.drawLine(13,12,18,4);}
                // Glyph 5 and any higher value fall into the default person icon.
                default->{icon.drawOval(6,0,7,7);icon.drawArc(2,10,15,15,0,180);}}
            // The label is drawn at x=46 to clear the icon, so getText is painted manually rather
            // than by the look-and-feel.
            icon.dispose();g.setColor(isSelected()?Color.WHITE:INK);g.setFont(new Font("Segoe UI",isSelected()?Font.BOLD:Font.PLAIN,14));g.drawString(getText(),46,h/2+5);g.dispose();}
    }
    private void nav(JPanel side, String text, Action action) {
        // Strips leading digits and spaces, so "01   Ventas" becomes "Ventas"; that name is both
        // the map key and the text page compares titles against.
        String name=text.replaceFirst("^[0-9]+ +",""); JButton b=new NavigationButton(name,navigation.size()); b.addActionListener(e -> safe(action));
        // The fixed preferred and maximum sizes keep the vertical BoxLayout from stretching
        // buttons to the sidebar width.
        b.setAlignmentX(Component.LEFT_ALIGNMENT); b.setPreferredSize(new Dimension(169,46)); b.setMaximumSize(new Dimension(180,46)); navigation.put(name,b);
        side.add(b); side.add(Box.createVerticalStrut(5)); }
    /**
     * Shows the logged-in user's initial, name and role above a top divider, with a logout icon
     * button on the right.
     */
    private JPanel accountPanel() { JPanel p=new JPanel(new BorderLayout(9,0)); p.setOpaque(false); p.setAlignmentX(Component.LEFT_ALIGNMENT); p.setMaximumSize(new Dimension(180,86)); p.setBorder(new CompoundBorder(new MatteBorder(1,0,0,0,EDGE),new EmptyBorder(18,0,0,0)));
        // The avatar letter is the first character of the username upper-cased with the root
        // locale. Names over 10 characters are cut to 9 plus an ellipsis, so "camarero_turno"
        // shows "camarero_…", with the full name as tooltip. The logout icon is a bracket with an
        // arrow drawn in line strokes.
        String user=store.username(); String initial=user.substring(0,1).toUpperCase(Locale.ROOT); JLabel avatar=new JLabel(initial,SwingConstants.CENTER){@Override protected void paintComponent(Graphics graphics){Graphics2D g=(Graphics2D)graphics.create();g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);g.setColor(new Color(228,242,235));g.fillOval(0,(getHeight()-36)/2,36,36);g.dispose();super.paintComponent(graphics);}}; avatar.setPreferredSize(new Dimension(36,42)); avatar.setForeground(ACCENT); avatar.setFont(new Font("Segoe UI",Font.BOLD,15)); p.add(avatar,BorderLayout.WEST); JPanel text=new JPanel(new GridLayout(2,1,0,0)); text.setOpaque(false); JLabel username=label(user.length()>10?user.substring(0,9)+"…":user,14,INK); username.setFont(new Font("Segoe UI",Font.BOLD,14)); username.setToolTipText(user); text.add(username); text.add(label(store.isAdmin()?"Administrador":"Trabajador",11,MUTED)); p.add(text); JButton logout=new JButton(){@Override protected void paintComponent(Graphics graphics){Graphics2D g=(Graphics2D)graphics.create();g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);int mid=getHeight()/2;if(getModel().isRollover()||hasFocus()){g.setColor(new Color(231,240,235));g.fillRoundRect(0,mid-16,getWidth(),32,10,10);}g.setColor(getModel().isRollover()?ACCENT:MUTED);g.setStroke(new BasicStroke(1.6f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));g.drawLine(9,mid-8,4,mid-8);g.drawLine(4,mid-8,4,mid+8);g.drawLine(4,mid+8,9,mid+8);g.drawLine(10,mid,22,mid);g.drawLine(18,mid-4,22,mid);g.drawLine(18,mid+4,22,mid);g.dispose();}};
 logout.setName("logout");logout.setToolTipText("Cerrar sesión");logout.getAccessibleContext().setAccessibleName("Cerrar sesión"); logout.setPreferredSize(new Dimension(28,42)); logout.setBorder(null); logout.setContentAreaFilled(false); logout.setRolloverEnabled(true); logout.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Logout ends the store session and replaces the whole content pane with the login card.
        logout.addActionListener(e -> { store.logout(); showLogin(); }); p.add(logout,BorderLayout.EAST); return p; }
    /**
     * A navigation button is selected when the page title starts with its name, so "Usuarios y
     * accesos" still highlights "Usuarios". The old content is removed before the new body is
     * added.
     */
    private void page(String title, JPanel body) { pageTitle.setText(title); navigation.forEach((name,button)->{boolean selected=title.startsWith(name);button.setSelected(selected);button.setForeground(selected?ACCENT:INK);button.setFont(new Font("Segoe UI",selected?Font.BOLD:Font.PLAIN,14));}); content.removeAll(); content.add(body); content.revalidate(); content.repaint(); }
    /**
     * Rebuilds the whole sales page: a table selector, a filtered product grid and the open ticket
     * of the selected table, side by side in a split pane.
     */
    private void showSales() {
        JPanel body = new JPanel(new BorderLayout(0,16)); JPanel top = column();
        tableChoice = new JComboBox<>(store.tables().toArray(String[]::new)); tableChoice.setSelectedItem(selectedTable);
        // When the remembered table no longer exists the first table is chosen, and selectedTable
        // is updated to match on the next line.
        if (tableChoice.getSelectedIndex() < 0) tableChoice.setSelectedIndex(0);
        selectedTable = (String) tableChoice.getSelectedItem();
        // A cancelled prompt returns null and changes nothing; otherwise the new table becomes the
        // selection and the page is rebuilt to include it.
        JPanel today = flow(new JLabel("Pedido de"), tableChoice, button("+ Mesa", () -> { String t=prompt("Nueva mesa","Nombre de la mesa"); if (t!=null){store.addTable(t);selectedTable=t;showSales();}}));
        // Only administrators can add products from here; the callback rebuilds this page so the
        // new product appears.
        if (store.isAdmin()) today.add(primary("+ Añadir producto", () -> productDialog(null, this::showSales)));
        top.add(today); body.add(top, BorderLayout.NORTH);
        JPanel catalog = new JPanel(new BorderLayout(0,12));
        // The category buttons change the shared category field that refreshProducts filters on.
        search = new JTextField(12); drinksButton=button("Bebidas", () -> { category="Bebidas"; refreshProducts(); }); foodButton=button("Comidas", () -> { category="Comidas"; refreshProducts(); });
        catalog.add(flow(drinksButton, foodButton, new JLabel("Buscar"), search), BorderLayout.NORTH);
        productGrid = new JPanel(new GridLayout(0,3,14,14)); JPanel gridWrap=new JPanel(new BorderLayout()); gridWrap.add(productGrid, BorderLayout.NORTH);
        catalog.add(scroll(gridWrap)); catalog.setMinimumSize(new Dimension(340,200));
        // Uses 2 grid columns while the catalog is narrower than 540 pixels and 3 otherwise,
        // relaying out only when the count actually changes.
        catalog.addComponentListener(new ComponentAdapter() { public void componentResized(ComponentEvent event) { GridLayout layout=(GridLayout)productGrid.getLayout(); int columns=catalog.getWidth()<540?2:3; if(layout.getColumns()!=columns){layout.setColumns(columns);productGrid.revalidate();} }});

        JPanel ticket = new JPanel(new BorderLayout(0,12)); ticket.setBorder(new EmptyBorder(0,15,0,0)); ticket.add(label("Ticket abierto", 22, INK), BorderLayout.NORTH);
        // This header set also triggers the "Añade productos" empty-state hint in table().
        cartModel = model("Producto", "Ud.", "Precio", "Importe"); cartTable=table(cartModel); cartTable.getColumnModel().getColumn(0).setPreferredWidth(170);
        ticket.add(scroll(cartTable)); JPanel actions=column();
        actions.add(flow(button("− Unidad", () -> adjust(-1)), button("+ Unidad", () -> adjust(1)), button("Quitar", this::removeLine)));
        total = label("Total: 0,00 €", 25, ACCENT); actions.add(total); actions.add(Box.createVerticalStrut(14));
        actions.add(primary("Cobrar y generar ticket", this::checkout)); ticket.add(actions, BorderLayout.SOUTH);

        // The catalog gets 62% of any extra width and the divider starts at 620 pixels.
        JSplitPane split = modernSplit(JSplitPane.HORIZONTAL_SPLIT, catalog, ticket); split.setResizeWeight(0.62); split.setDividerLocation(620); split.setBorder(null); body.add(split);
        // Listeners are attached only after the initial selection is set, so that selection cannot
        // fire refreshCart before the new cart model exists.
        tableChoice.addActionListener(e -> { selectedTable=(String)tableChoice.getSelectedItem(); refreshCart(); });
        // Every insertion or removal in the search field rebuilds the product grid.
        search.getDocument().addDocumentListener(new DocumentListener(){ public void insertUpdate(DocumentEvent e){refreshProducts();} public void removeUpdate(DocumentEvent e){refreshProducts();} public void changedUpdate(DocumentEvent e){refreshProducts();}});
        // refreshProducts and refreshCart fill the components that page has just installed.
        page("Ventas", body); refreshProducts(); refreshCart();
    }
    /**
     * Clickable product tile showing the product image, name, price and a plus badge; the image is
     * fetched once when the card is created.
     */
    static class ProductCard extends JButton {
        final Store.Product product; final BufferedImage image;
        ProductCard(Store.Product product){super(product.name);this.product=product;image=PhotoAssets.image(product);setPreferredSize(new Dimension(185,222));setBorder(new EmptyBorder(0,0,0,0));setContentAreaFilled(false);setFocusPainted(false);setRolloverEnabled(true);setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));setToolTipText(product.name+" · "+Store.euro(product.cents));getAccessibleContext().setAccessibleName(product.name+", "+Store.euro(product.cents));}
        /**
         * Hover and keyboard focus share the same highlight.
         */
        @Override protected void paintComponent(Graphics graphics){Graphics2D g=(Graphics2D)graphics.create();g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);int w=getWidth(),h=getHeight();boolean hover=getModel().isRollover()||hasFocus();g.setColor(hover?new Color(230,247,239):Color.WHITE);g.fillRoundRect(0,0,w-1,h-1,20,20);
            // The photo area is inset 8 pixels with 82 pixels kept below for text, and the image
            // is drawn as a centred square of the smaller side. At 185×222 the area is 169×140, so
            // a 140-pixel square starts 14 pixels further right.
            Shape old=g.getClip();g.clip(new RoundRectangle2D.Double(8,8,w-16,h-82,14,14));int size=Math.min(w-16,h-82);g.setColor(new Color(237,240,242));g.fillRect(8,8,w-16,h-82);g.drawImage(image,8+(w-16-size)/2,8+(h-82-size)/2,size,size,null);g.setClip(old);
            g.setColor(hover?ACCENT:EDGE);g.setStroke(new BasicStroke(hover?2f:1f));g.drawRoundRect(1,1,w-3,h-3,20,20);
            // The first pass removes two characters and appends an ellipsis; later passes remove
            // the ellipsis plus one character and re-add it, until the name fits within w-26
            // pixels or is 2 characters long.
            g.setColor(INK);g.setFont(new Font("Segoe UI",Font.BOLD,14));String label=product.name;while(g.getFontMetrics().stringWidth(label)>w-26&&label.length()>2)label=label.substring(0,label.length()-2)+"…";g.drawString(label,13,h-47);
            g.setColor(ACCENT);g.setFont(new Font("Segoe UI",Font.BOLD,17));g.drawString(Store.euro(product.cents),13,h-19);
            // The plus badge is a 27-pixel circle at the bottom right that turns solid accent on
            // hover.
            g.setColor(hover?ACCENT:new Color(224,242,234));g.fillOval(w-43,h-39,27,27);g.setColor(hover?Color.WHITE:ACCENT);g.setStroke(new BasicStroke(2f));g.drawLine(w-35,h-26,w-24,h-26);g.drawLine(w-30,h-31,w-30,h-21);g.dispose();}
    }
    /**
     * Rebuilds the grid from every product, keeping active ones of the current category whose name
     * contains the search text, case-insensitively in the root locale; an empty search matches
     * every name.
     */
    private void refreshProducts() {
        drinksButton.setSelected(category.equals("Bebidas")); foodButton.setSelected(category.equals("Comidas")); productGrid.removeAll();
        for (Store.Product product: store.products()) if (product.active && product.category.equals(category) && product.name.toLowerCase(Locale.ROOT).contains(search.getText().toLowerCase(Locale.ROOT))) {
            // selectedTable is read when the card is clicked, so a card adds to whichever table is
            // selected at that moment.
            JButton b=new ProductCard(product); b.addActionListener(e -> safe(() -> { store.addToCart(selectedTable, product.id); refreshCart(); })); productGrid.add(b);
        }
        // A placeholder label keeps the grid from looking blank when the filter matches nothing.
        if (productGrid.getComponentCount() == 0) productGrid.add(new JLabel(category.equals("Comidas") ? "No hay comidas. Añádelas desde Productos." : "No se encontraron productos."));
        productGrid.revalidate(); productGrid.repaint();
    }
    private static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
    /**
     * Rows follow the order of the store's cart list, so a table row index equals the line index
     * used by adjust and removeLine. The total is summed in cents as a long before formatting.
     */
    private void refreshCart() { cartModel.setRowCount(0); long sum=0; for(Store.Line l:store.cart(selectedTable)){cartModel.addRow(new Object[]{l.name,l.quantity,Store.euro(l.price),Store.euro(l.total())}); sum+=l.total();} total.setText("Total: "+Store.euro(sum)); }
    /**
     * Throwing makes safe show a notice asking the user to select a line.
     */
    private int cartRow() { int row=cartTable.getSelectedRow(); if(row<0) throw new IllegalArgumentException("Selecciona una línea del pedido."); return row; }
    /**
     * The new quantity is the line's current quantity plus delta; what the store does with 0 is up
     * to it. After the refresh the same row index is reselected only if it still exists, since a
     * line that went away shifts the later rows up.
     */
    private void adjust(int delta) throws Exception { int row=cartRow(); Store.Line item=store.cart(selectedTable).get(row); store.quantity(selectedTable,row,item.quantity+delta); refreshCart(); if(row<cartModel.getRowCount()) cartTable.setRowSelectionInterval(row,row); }
    /**
     * Removal is expressed as setting the selected line's quantity to 0.
     */
    private void removeLine() throws Exception { store.quantity(selectedTable,cartRow(),0); refreshCart(); }
    private void checkout() throws Exception {
        // An empty cart is rejected before any dialog is shown.
        if(store.cart(selectedTable).isEmpty()) throw new IllegalArgumentException("El pedido está vacío.");
        // The confirmation shows the table name and the current total label text; cancelling
        // leaves the order untouched.
        if(!dialog("Confirmar venta", message("¿Registrar el cobro de " + selectedTable + "?\n\n" + total.getText()), "Confirmar cobro", true)) return;
        // The sale is recorded and the cart refreshed before the ticket file is written, so a
        // failed export cannot undo the sale.
        Store.Sale sale=store.checkout(selectedTable); refreshCart();
        // On export failure the notice says the sale is already saved and the table free, and
        // warns against charging again.
        try { store.exportTicket(sale); ticketDialog(sale); } catch (Exception e) { notice("Venta guardada", "La venta se ha guardado y la mesa está libre.\nNo se pudo escribir el archivo del ticket: " + e.getMessage() + "\nPuedes regenerarlo en Tickets. No vuelvas a cobrar este pedido."); }
    }
    /**
     * Shows the ticket text in a monospaced, read-only area with its file path below; the sale id
     * is the dialog title.
     */
    private void ticketDialog(Store.Sale sale) { JTextArea area=new JTextArea(store.ticketText(sale),22,42); area.setEditable(false); area.setFont(new Font("Monospaced", Font.PLAIN, 14)); JPanel p=new JPanel(new BorderLayout(0,10)); p.add(scroll(area)); p.add(new JLabel("Archivo: "+store.ticketPath(sale)), BorderLayout.SOUTH); dialog(sale.id,p,"Cerrar ticket",false); }
    private void showTickets() {
        // The sales list is kept so that a selected table row maps back to sales.get(row); rows
        // are added in list order and the table is not sortable.
        List<Store.Sale> sales=store.sales(); DefaultTableModel m=model("Ticket","Fecha","Mesa","Trabajador","Base","IVA","Total");
        // Sales with no recorded VAT rate show text in the Base and IVA columns; otherwise the
        // base is total minus VAT.
        for(Store.Sale s:sales) m.addRow(new Object[]{s.id,s.time.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")),s.table,s.worker,s.vatBps==null?"Sin desglose":Store.euro(s.total-s.vat),s.vatBps==null?"No registrado":Store.euro(s.vat),Store.euro(s.total)});
        JTable t=table(m); JPanel center=new JPanel(new BorderLayout(0,15)); JPanel tax=flow(label("IVA incluido actual: "+Store.rateText(store.vatRate()),14,MUTED));
        // The current rate is shown as a two-decimal fixed-point value with trailing zeros
        // removed, so a stored 2100 displays as "21". Saving parses the text back through
        // Store.parseRate and rebuilds the page.
        if(store.isAdmin())tax.add(button("Editar impuesto",()->{JTextField rate=new JTextField(BigDecimal.valueOf(store.vatRate(),2).stripTrailingZeros().toPlainString(),8);JPanel body=new JPanel(new BorderLayout(0,14));body.add(message("El IVA está incluido en los precios. El cambio se aplicará a nuevos tickets; los ya emitidos mantendrán su desglose."),BorderLayout.NORTH);body.add(form("IVA (%)",rate));if(dialog("Impuesto de los tickets",body,"Guardar impuesto",true)){store.setVatRate(Store.parseRate(rate.getText()));showTickets();}}));center.add(tax,BorderLayout.NORTH);
        center.add(scroll(t)); center.add(flow(
            button("Ver / regenerar ticket",()->{int row=t.getSelectedRow();if(row<0)throw new IllegalArgumentException("Selecciona un ticket.");Store.Sale sale=sales.get(row);store.exportTicket(sale);ticketDialog(sale);}),
            button("Abrir carpeta de tickets",()->Desktop.getDesktop().open(store.dir.resolve("tickets").toFile()))), BorderLayout.SOUTH);
        // The title "Tickets" matches the Tickets navigation button exactly.
        page("Tickets", center);
    }
    /**
     * Edits an existing product or, when product is null, creates one; done runs only after a
     * successful save so the caller can rebuild its page.
     */
    private void productDialog(Store.Product product, Action done) throws Exception {
        // The price is prefilled with the root locale so the decimal separator is a point: 250
        // cents becomes "2.50".
        JTextField name=new JTextField(product==null?"":product.name,22), price=new JTextField(product==null?"":String.format(Locale.ROOT,"%.2f",product.cents/100.));
        JComboBox<String> category=new JComboBox<>(new String[]{"Bebidas","Comidas"}); JCheckBox active=new JCheckBox("Disponible para la venta", product==null||product.active);
        if(product!=null)category.setSelectedItem(product.category);
        // A one-element array holds the chosen photo bytes so the button lambdas can replace them;
        // null means the default image.
        byte[][] selectedPhoto={product==null?null:product.photoData}; JLabel preview=new JLabel(); preview.setHorizontalAlignment(SwingConstants.CENTER); preview.setPreferredSize(new Dimension(130,130));
        // The preview builds a throwaway Product from the current name and category with a price
        // of 1, only to get its image from PhotoAssets.
        Action updatePreview=()->{Store.Product fake=new Store.Product(name.getText(),(String)category.getSelectedItem(),1L);fake.photoData=selectedPhoto[0];preview.setIcon(new ImageIcon(PhotoAssets.image(fake).getScaledInstance(120,120,Image.SCALE_SMOOTH)));};
        // The preview is computed once now and again after each photo button; typing a new name or
        // category does not refresh it.
        updatePreview.run();
        // The chosen file is imported to bytes immediately, so an unreadable image fails here,
        // before the product is saved.
        JPanel photo=flow(button("Elegir foto…",()->{JFileChooser chooser=new JFileChooser();chooser.setFileFilter(new FileNameExtensionFilter("Imágenes PNG y JPG","png","jpg","jpeg"));if(chooser.showOpenDialog(frame)==JFileChooser.APPROVE_OPTION){selectedPhoto[0]=PhotoAssets.importPhoto(chooser.getSelectedFile());updatePreview.run();}}),
            button("Usar predeterminada",()->{selectedPhoto[0]=null;updatePreview.run();}));
        JPanel body=new JPanel(new BorderLayout(10,12)); body.add(form("Nombre",name,"Categoría",category,"Precio final (€)",price,"Estado",active),BorderLayout.NORTH); body.add(preview); body.add(photo,BorderLayout.SOUTH);
        // A null id asks the store to add a new product; Store.money parses the price text, and a
        // parse failure throws before done runs.
        if(confirm(body,product==null?"Añadir producto":"Editar producto")){store.putProduct(product==null?null:product.id,name.getText(),(String)category.getSelectedItem(),Store.money(price.getText()),active.isSelected(),selectedPhoto[0]);done.run();} }
    /**
     * Product rows follow the products list order, so "Editar seleccionado" maps the selected row
     * to products.get(row).
     */
    private void showProducts() { List<Store.Product> products=store.products(); DefaultTableModel model=model("Producto","Categoría","Precio final","Disponible"); for(Store.Product product:products)model.addRow(new Object[]{product.name,product.category,Store.euro(product.cents),product.active?"Sí":"No"}); JTable table=table(model); JPanel body=new JPanel(new BorderLayout(0,15)); body.add(label("Precios iniciales de ejemplo: adáptalos a tu carta. Las ventas cerradas conservan sus precios.",14,MUTED),BorderLayout.NORTH); body.add(scroll(table)); body.add(flow(primary("+ Añadir producto",()->productDialog(null,this::showProducts)),button("Editar seleccionado",()->{int row=table.getSelectedRow();if(row<0)throw new IllegalArgumentException("Selecciona un producto.");productDialog(products.get(row),this::showProducts);})),BorderLayout.SOUTH); page("Productos", body); }
    private void showExpenses() {
        List<Store.Expense> expenses=store.expenses(); DefaultTableModel model=model("Fecha","Distribuidor","Compra","Cantidad / unidad","Frecuencia","Importe total");
        // Each expense is shown once as recorded; the header note states that frequency never
        // creates repeat entries.
        for(Store.Expense e:expenses)model.addRow(new Object[]{e.date,e.supplier,e.item,e.quantity,e.frequency,Store.euro(e.total)}); JPanel body=new JPanel(new BorderLayout(0,15)); body.add(label("Registra compras reales. La frecuencia es informativa y no duplica gastos automáticamente.",14,MUTED),BorderLayout.NORTH);
        body.add(scroll(table(model)));
        // After adding a distributor the page is rebuilt, but only when the prompt was accepted.
        body.add(flow(primary("+ Registrar compra",this::expenseDialog), button("+ Distribuidor",()->{String supplier=prompt("Nuevo distribuidor","Nombre del distribuidor"); if(supplier!=null){store.addSupplier(supplier);showExpenses();}}), button("Gestionar distribuidores",this::supplierDialog)), BorderLayout.SOUTH);
        page("Gastos", body);
    }
    /**
     * supplierDialog: the delete button is enabled only while a row is selected. After the
     * confirmation, the supplier is removed from the store first and then its row from the
     * dialog's own model, so the list updates without reopening.
     */
    private void supplierDialog(){List<String> suppliers=store.suppliers();DefaultTableModel model=model("Distribuidor");for(String supplier:suppliers)model.addRow(new Object[]{supplier});JTable table=table(model);JPanel body=new JPanel(new BorderLayout(0,14));JScrollPane pane=scroll(table);pane.setPreferredSize(new Dimension(460,220));body.add(pane);JButton delete=button("Eliminar seleccionado",()->{int row=table.getSelectedRow();if(row<0)return;String supplier=(String)model.getValueAt(row,0);if(dialog("Eliminar distribuidor",message("¿Eliminar «"+supplier+"» de la lista de distribuidores?\n\nSus compras registradas y las estadísticas se conservarán."),"Eliminar distribuidor",true)){store.removeSupplier(supplier);model.removeRow(row);}});delete.setEnabled(false);table.getSelectionModel().addListSelectionListener(event->delete.setEnabled(table.getSelectedRow()>=0));body.add(flow(delete),BorderLayout.SOUTH);dialog("Distribuidores",body,"Cerrar",false);}    private void expenseDialog() throws Exception {
        // An expense needs a distributor to choose from, so with none the user is told to add one
        // first.
        List<String> suppliers=store.suppliers(); if(suppliers.isEmpty()) throw new IllegalArgumentException("Añade primero un distribuidor.");
        JComboBox<String> supplier=new JComboBox<>(suppliers.toArray(String[]::new));
        // The date field starts with today's date in ISO form, the same form LocalDate.parse
        // expects.
        JTextField item=new JTextField(24), quantity=new JTextField(), cost=new JTextField(), date=new JTextField(LocalDate.now().toString());
        JComboBox<String> frequency=new JComboBox<>(new String[]{"Puntual","Diaria","Semanal","Quincenal","Mensual","Trimestral","Anual"});
        if(confirm(form("Distribuidor",supplier,"Qué se compra",item,"Cantidad (ej.: 3 cajas)",quantity,"Importe TOTAL (€)",cost,"Fecha (AAAA-MM-DD)",date,"Frecuencia habitual",frequency),"Registrar compra")){
            // Any parse failure is replaced with a message that shows the expected format.
            LocalDate parsed;try{parsed=LocalDate.parse(date.getText().trim());}catch(Exception e){throw new IllegalArgumentException("Fecha inválida. Utiliza AAAA-MM-DD.");}
            // The amount text goes through Store.money; the page is rebuilt only after a
            // successful save.
            store.addExpense((String)supplier.getSelectedItem(),item.getText(),quantity.getText(),(String)frequency.getSelectedItem(),parsed,Store.money(cost.getText())); showExpenses();}
    }
    /**
     * Lists every user with an access level; "+ Crear usuario" opens a form and rebuilds this page
     * after creation.
     */
    private void showUsers() { DefaultTableModel model=model("Usuario","Acceso"); for(Store.User user:store.users())model.addRow(new Object[]{user.name,user.admin?"Administrador":"Trabajador"}); JPanel body=new JPanel(new BorderLayout(0,15)); body.add(scroll(table(model))); body.add(flow(primary("+ Crear usuario", ()->{
        JTextField name=new JTextField(22); JPasswordField password=new JPasswordField(), repeat=new JPasswordField(); JComboBox<String> access=new JComboBox<>(new String[]{"Trabajador","Administrador"});
        // Selection index 1 is "Administrador". Both password arrays are zeroed in finally even
        // when the mismatch check or createUser throws.
        if(confirm(form("Usuario",name,"Contraseña (mín. 8)",password,"Repetir",repeat,"Acceso",access),"Crear usuario")){char[] p1=password.getPassword(),p2=repeat.getPassword();try{if(!Arrays.equals(p1,p2))throw new IllegalArgumentException("Las contraseñas no coinciden.");store.createUser(name.getText(),p1,access.getSelectedIndex()==1);showUsers();}finally{Arrays.fill(p1,'\0');Arrays.fill(p2,'\0');}}
    })),BorderLayout.SOUTH); page("Usuarios y accesos", body); }
    /**
     * Builds the statistics page: a mode (day, month or year) and a reference date drive summary
     * cards, a bar chart and a history table, all rebuilt by the update action.
     */
    private void showStats() {
        JPanel body=new JPanel(new BorderLayout(0,18)); JComboBox<String> mode=new JComboBox<>(new String[]{"Diaria","Mensual","Anual"}); JTextField date=new JTextField(LocalDate.now().toString(),10); JPanel result=new JPanel(new BorderLayout(0,14));
        // Mode 0 covers just the reference day, mode 1 from the first to the last day of its
        // month, mode 2 the whole calendar year. The first card's label changes when the period
        // contains tickets without recorded VAT.
        Action update=()->{LocalDate selected;try{selected=LocalDate.parse(date.getText().trim());}catch(Exception e){throw new IllegalArgumentException("Fecha inválida. Utiliza AAAA-MM-DD.");} int view=mode.getSelectedIndex(); LocalDate from=view==0?selected:view==1?selected.withDayOfMonth(1):selected.withDayOfYear(1); LocalDate to=view==0?selected:view==1?from.plusMonths(1).minusDays(1):from.plusYears(1).minusDays(1); Store.Totals totals=store.totals(from,to); result.removeAll(); JPanel metrics=new JPanel(new GridLayout(1,3,15,0)); metrics.add(metric(totals.legacyTickets==0?"INGRESOS SIN IVA":"INGRESOS − IVA REG.",totals.net(),ACCENT)); metrics.add(metric("GASTOS",totals.expenses,new Color(204,113,43))); metrics.add(metric("BALANCE TRAS IVA",totals.netBalance(),totals.netBalance()>=0?ACCENT:new Color(185,53,73)));
            JPanel cards=new JPanel(new BorderLayout(0,12)); cards.add(metrics); cards.add(label("Cobrado: "+Store.euro(totals.income)+"     ·     IVA registrado: "+Store.euro(totals.vat),16,ACCENT),BorderLayout.SOUTH); result.add(cards,BorderLayout.NORTH);
            DefaultTableModel history=model("Periodo","Cobrado","IVA","Sin IVA","Gastos","Balance");
            // The history covers 14 days, 12 months or 5 years ending with the selected period,
            // oldest first, because i counts down to 0. The same labels and totals feed the chart.
            int count=view==0?14:view==1?12:5;List<String> labels=new ArrayList<>();List<Store.Totals> points=new ArrayList<>();for(int i=count-1;i>=0;i--){LocalDate d=view==0?from.minusDays(i):view==1?from.minusMonths(i):from.minusYears(i);LocalDate end=view==0?d:view==1?d.plusMonths(1).minusDays(1):d.plusYears(1).minusDays(1);Store.Totals t=store.totals(d,end);String label=view==0?d.format(DateTimeFormatter.ofPattern("dd/MM")):view==1?d.format(DateTimeFormatter.ofPattern("MM/yyyy")):String.valueOf(d.getYear());labels.add(label);points.add(t);history.addRow(new Object[]{label,Store.euro(t.income),Store.euro(t.vat),Store.euro(t.net()),Store.euro(t.expenses),Store.euro(t.netBalance())});}
            // The note explains how VAT-less legacy tickets are counted, or otherwise what the
            // figures include.
            JPanel chartArea=new JPanel(new BorderLayout(0,10)); String note="Resumen seleccionado: "+from+" a "+to+(totals.legacyTickets>0?"  ·  "+totals.legacyTickets+" tickets previos sin IVA registrado; se conserva su cobro íntegro.":"  ·  Ingresos sin IVA y compras registradas (sin desglosar IVA de compras)");
            // The chart gets 55% of any extra height and the divider starts 260 pixels down.
            chartArea.add(label(note,13,MUTED),BorderLayout.NORTH);JSplitPane split=modernSplit(JSplitPane.VERTICAL_SPLIT,new Chart(labels,points),scroll(table(history)));split.setResizeWeight(0.55);split.setDividerLocation(260);chartArea.add(split);result.add(chartArea);result.revalidate();result.repaint();};
        JPanel bottom=new JPanel(new BorderLayout());bottom.add(flow(new JLabel("Vista"),mode,new JLabel("Fecha de referencia"),date,primary("Actualizar",update)),BorderLayout.NORTH);
        // Each export first runs update, which validates the date and refreshes the view, then
        // asks ExportReports for a snapshot of the same date and mode.
        bottom.add(flow(button("Exportar PDF",()->{update.run();exportStatistics(ExportReports.snapshot(store,LocalDate.parse(date.getText().trim()),mode.getSelectedIndex()),true);}),button("Exportar Excel",()->{update.run();exportStatistics(ExportReports.snapshot(store,LocalDate.parse(date.getText().trim()),mode.getSelectedIndex()),false);})),BorderLayout.SOUTH);
        // Changing the mode refreshes at once, while a new date only takes effect through
        // "Actualizar" or an export.
        body.add(bottom,BorderLayout.NORTH);body.add(result);mode.addActionListener(event->safe(update));page("Estadísticas",body);safe(update);
    }
    /**
     * Suggests a file name built from the report period and appends the extension when missing, so
     * "ventas" becomes "ventas.pdf". An existing file is replaced only after confirmation. The
     * file is written on a SwingWorker thread under a wait cursor; done runs on the event thread,
     * restores the cursor and unwraps the ExecutionException from get so the notice shows the real
     * cause.
     */
    private void exportStatistics(ExportReports.Report report,boolean pdf)throws Exception{String extension=pdf?"pdf":"xlsx";JFileChooser chooser=new JFileChooser();chooser.setDialogTitle(pdf?"Exportar estadísticas a PDF":"Exportar ventas y gastos a Excel");chooser.setAcceptAllFileFilterUsed(false);chooser.setFileFilter(new FileNameExtensionFilter(pdf?"Documento PDF":"Libro de Excel",extension));chooser.setSelectedFile(new File("miBar_"+report.from+"_"+report.to+"."+extension));if(chooser.showSaveDialog(frame)!=JFileChooser.APPROVE_OPTION)return;Path selected=chooser.getSelectedFile().toPath();if(!selected.getFileName().toString().toLowerCase(Locale.ROOT).endsWith("."+extension))selected=selected.resolveSibling(selected.getFileName()+"."+extension);if(Files.exists(selected)&&!dialog("Sustituir archivo",message("Ya existe «"+selected.getFileName()+"». ¿Quieres sustituirlo por esta exportación?"),"Sustituir",true))return;final Path destination=selected;frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));new SwingWorker<Void,Void>(){@Override protected Void doInBackground()throws Exception{if(pdf)ExportReports.pdf(report,destination);else ExportReports.excel(report,destination);return null;}@Override protected void done(){frame.setCursor(Cursor.getDefaultCursor());try{get();notice("Exportación completada","Periodo: "+report.from+" a "+report.to+"\n\nArchivo guardado en:\n"+destination.toAbsolutePath());}catch(Exception exception){Throwable cause=exception.getCause();error(cause instanceof Exception e?e:exception);}}}.execute();}
    /**
     * Summary card with a small muted title above a large euro amount, painted on a white rounded
     * panel.
     */
    private JPanel metric(String title, long value, Color color) { JPanel p=new JPanel(){@Override protected void paintComponent(Graphics graphics){Graphics2D g=(Graphics2D)graphics.create();g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);g.setColor(Color.WHITE);g.fillRoundRect(0,0,getWidth(),getHeight(),22,22);g.dispose();}};p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));p.setOpaque(false);p.setBorder(new EmptyBorder(20,22,20,22));p.add(label(title,12,MUTED));p.add(Box.createVerticalStrut(10));p.add(label(Store.euro(value),28,color));return p; }
    /**
     * Bar chart of net income and expenses per period. The hovered slot is (x - plotLeft) divided
     * by the slot width: at 800 pixels wide with 14 values each slot is 690/14 ≈ 49.3 pixels, so
     * x=200 gives slot 2. Points outside the plot margins give -1. plotLeft is recalculated during
     * painting, so hit-testing uses the last painted margin.
     */
    static final class Chart extends JPanel { final List<String> labels; final List<Store.Totals> values; private int hover=-1,plotLeft=90,plotRight=20; Chart(List<String> labels,List<Store.Totals> values){this.labels=labels;this.values=values;setPreferredSize(new Dimension(700,290));setMinimumSize(new Dimension(300,210));setOpaque(false);setToolTipText("");getAccessibleContext().setAccessibleName("Comparación de ingresos y gastos. Valores disponibles en la tabla.");addMouseMotionListener(new MouseMotionAdapter(){@Override public void mouseMoved(MouseEvent event){int width=getWidth()-plotLeft-plotRight;int index=width<=0?-1:(int)((event.getX()-plotLeft)/((double)width/Math.max(1,values.size())));if(event.getX()<plotLeft||event.getX()>getWidth()-plotRight||event.getY()<65||event.getY()>getHeight()-42)index=-1;if(index<0||index>=values.size())index=-1;if(index!=hover){hover=index;repaint();}setToolTipText(index<0?null:labels.get(index)+"  ·  Ingresos sin IVA registrado: "+Store.euro(values.get(index).net())+"  ·  IVA: "+Store.euro(values.get(index).vat)+"  ·  Gastos: "+Store.euro(values.get(index).expenses)+"  ·  Balance: "+Store.euro(values.get(index).netBalance()));}});addMouseListener(new MouseAdapter(){@Override public void mouseExited(MouseEvent event){hover=-1;repaint();}});}
        /**
         * The legend starts 192 pixels from the right edge but never left of x=200.
         */
        @Override protected void paintComponent(Graphics graphics){Graphics2D g=(Graphics2D)graphics.create();g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);int width=getWidth(),height=getHeight();g.setColor(Color.WHITE);g.fillRoundRect(0,0,width,height,22,22);g.setFont(new Font("Segoe UI",Font.BOLD,16));g.setColor(INK);g.drawString("Ingresos netos y gastos",22,30);g.setFont(new Font("Segoe UI",Font.PLAIN,12));int legendX=Math.max(200,width-192);g.setColor(ACCENT);g.fillRoundRect(legendX,20,9,9,5,5);g.setColor(MUTED);g.drawString("Ingresos",legendX+15,29);g.setColor(new Color(215,146,88));g.fillRoundRect(legendX+93,20,9,9,5,5);g.setColor(MUTED);g.drawString("Gastos",legendX+108,29);
            // The scale comes from the largest net income or expense across all periods; when
            // every value is 0, a message is drawn instead of axes.
            long max=0;for(Store.Totals total:values)max=Math.max(max,Math.max(total.net(),total.expenses));if(max==0){g.setFont(new Font("Segoe UI",Font.PLAIN,14));g.setColor(MUTED);String empty="Sin movimientos en estos periodos";g.drawString(empty,Math.max(20,(width-g.getFontMetrics().stringWidth(empty))/2),height/2+5);g.dispose();return;}
            // Round the axis step up to a whole multiple of a power of ten.
            double raw=max/4.0,scale=Math.pow(10,Math.floor(Math.log10(Math.max(1,raw)))),step=Math.ceil(raw/scale)*scale,axisMax=step*4;g.setFont(new Font("Segoe UI",Font.PLAIN,12));plotLeft=Math.max(82,g.getFontMetrics().stringWidth(Store.euro((long)axisMax))+32);int bottom=height-44,top=65;
            // Example: a largest value of 130000 cents gives raw 32500, scale 10000, step 40000
            // and axisMax 160000. The left margin widens to fit the top axis label plus 32 pixels,
            // never below 82.
            double slot=(double)(width-plotLeft-plotRight)/Math.max(1,values.size());
            // The hovered slot gets a full-height pale band behind its bars; five dashed gridlines
            // mark 0 to 4 steps, with amounts right-aligned 15 pixels left of the plot.
            if(hover>=0){g.setColor(new Color(244,248,246));g.fillRoundRect(plotLeft+(int)(slot*hover),top-9,Math.max(1,(int)slot),bottom-top+15,10,10);}for(int i=0;i<=4;i++){int y=bottom-(bottom-top)*i/4;g.setColor(new Color(233,239,236));g.setStroke(new BasicStroke(1,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10,new float[]{3,5},0));g.drawLine(plotLeft,y,width-plotRight,y);g.setColor(MUTED);String amount=Store.euro((long)(step*i));g.drawString(amount,plotLeft-15-g.getFontMetrics().stringWidth(amount),y+4);}
            // Each pair of bars is centred on its slot with a 4-pixel gap, each bar 29% of the
            // slot clamped to 3–24 pixels. Labels are thinned to about 66 pixels apart: with
            // 49.3-pixel slots every is 2, so 14 values label indices 0, 2, …, 10 and always the
            // last, 13, while 12 is skipped as too close to it.
            int every=Math.max(1,(int)Math.ceil(66/Math.max(1,slot)));for(int i=0;i<values.size();i++){Store.Totals total=values.get(i);int barWidth=Math.max(3,Math.min(24,(int)(slot*.29))),gap=4,x=plotLeft+(int)(slot*(i+.5))-barWidth-gap/2;int a=(int)Math.round((bottom-top)*total.net()/axisMax),b=(int)Math.round((bottom-top)*total.expenses/axisMax);g.setColor(ACCENT);if(a>0)g.fillRoundRect(x,bottom-a,barWidth,a,Math.min(8,barWidth),8);g.setColor(new Color(215,146,88));if(b>0)g.fillRoundRect(x+barWidth+gap,bottom-b,barWidth,b,Math.min(8,barWidth),8);if(i==values.size()-1||(i%every==0&&values.size()-1-i>=every)){String text=labels.get(i);g.setFont(new Font("Segoe UI",i==hover?Font.BOLD:Font.PLAIN,12));g.setColor(i==hover?ACCENT:MUTED);g.drawString(text,plotLeft+(int)(slot*(i+.5))-g.getFontMetrics().stringWidth(text)/2,bottom+25);}}g.dispose();}}
}
