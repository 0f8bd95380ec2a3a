import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The bar's data: one SQLite database, dir/mibar.db, and the ticket files in dir/tickets. Every
 * value goes into SQL as a parameter. A user mistake throws IllegalArgumentException with a Spanish
 * message; a database failure throws IllegalStateException.
 */
public final class Store {
    static final class User { final String name; final boolean admin; User(String name, boolean admin) { this.name = name; this.admin = admin; } }
    static final class Product { final Long id; final String name, category; final long cents; final boolean active; byte[] photoData;
        /** A product that is not stored: no id, available, no photo. */
        Product(String name, String category, long cents) { this(null, name, category, cents, true, null); }
        Product(Long id, String name, String category, long cents, boolean active, byte[] photoData) { this.id = id; this.name = name; this.category = category; this.cents = cents; this.active = active; this.photoData = photoData; }
    }
    /** One line of an order or a sale: units at a unit price in cents. */
    static final class Line { final String name; final int quantity; final long price; Line(String name, int quantity, long price) { this.name = name; this.quantity = quantity; this.price = price; } long total() { return price * quantity; } }
    /** vatBps is null for a sale kept without a VAT split; its vat is then 0. */
    static final class Sale { final String id, table, worker; final LocalDateTime time; final Integer vatBps; final long vat, total;
        Sale(String id, LocalDateTime time, String table, String worker, Integer vatBps, long vat, long total) { this.id = id; this.time = time; this.table = table; this.worker = worker; this.vatBps = vatBps; this.vat = vat; this.total = total; } }
    static final class Expense { final LocalDate date; final String supplier, item, quantity, frequency; final long total;
        Expense(LocalDate date, String supplier, String item, String quantity, String frequency, long total) { this.date = date; this.supplier = supplier; this.item = item; this.quantity = quantity; this.frequency = frequency; this.total = total; } }
    /** Sums over a range of days: net() leaves out the VAT recorded, netBalance() the purchases too. */
    static final class Totals { final long income, vat, expenses; final int legacyTickets;
        Totals(long income, long vat, long expenses, int legacyTickets) { this.income = income; this.vat = vat; this.expenses = expenses; this.legacyTickets = legacyTickets; }
        long net() { return income - vat; } long netBalance() { return net() - expenses; } }

    private static final int ITERATIONS = 120_000;
    private static final String[] EXAMPLE_PRODUCTS = {"Bebidas:Agua mineral:150","Bebidas:Agua con gas:180","Bebidas:Café solo:120","Bebidas:Café con leche:150","Bebidas:Cortado:130","Bebidas:Cerveza caña:220","Bebidas:Cerveza botella:250","Bebidas:Cerveza sin alcohol:250","Bebidas:Refresco de cola:250","Bebidas:Cola sin azúcar:250","Bebidas:Refresco de naranja:250","Bebidas:Refresco de limón:250","Bebidas:Tónica:250","Bebidas:Zumo:280","Bebidas:Vino tinto (copa):300","Bebidas:Vino blanco (copa):300","Bebidas:Infusión:150","Comidas:Tortilla de patatas:350","Comidas:Bocadillo de jamón:450"};
    public final Path dir; private final Connection db; private String user; private boolean admin;

    /**
     * Creates dir when absent and opens dir/mibar.db, then creates dir/tickets. A new database gets
     * the schema and the example data (tables, products, 10 % VAT) in one transaction; a file that
     * is not a database throws before anything is written.
     */
    Store(Path dir) throws Exception {
        this.dir = dir; Files.createDirectories(dir); db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("mibar.db"));
        try { if (one("PRAGMA user_version") == 0) tx(() -> { try (Statement s = db.createStatement()) { for (String sql : new String[]{
                "CREATE TABLE users(name TEXT PRIMARY KEY, salt BLOB NOT NULL, hash BLOB NOT NULL, admin INTEGER NOT NULL)",
                "CREATE TABLE bar_tables(id INTEGER PRIMARY KEY, name TEXT NOT NULL UNIQUE)",
                "CREATE TABLE products(id INTEGER PRIMARY KEY, name TEXT NOT NULL, category TEXT NOT NULL, cents INTEGER NOT NULL, active INTEGER NOT NULL, photo BLOB)",
                "CREATE TABLE cart(id INTEGER PRIMARY KEY, table_name TEXT NOT NULL, product_id INTEGER NOT NULL, name TEXT NOT NULL, price INTEGER NOT NULL, quantity INTEGER NOT NULL)",
                "CREATE TABLE sales(id TEXT PRIMARY KEY, time TEXT NOT NULL, table_name TEXT NOT NULL, worker TEXT NOT NULL, vat_bps INTEGER, vat INTEGER NOT NULL, total INTEGER NOT NULL)",
                "CREATE TABLE sale_lines(id INTEGER PRIMARY KEY, sale_id TEXT NOT NULL REFERENCES sales(id), name TEXT NOT NULL, quantity INTEGER NOT NULL, price INTEGER NOT NULL)",
                "CREATE TABLE suppliers(name TEXT PRIMARY KEY)",
                "CREATE TABLE expenses(id INTEGER PRIMARY KEY, date TEXT NOT NULL, supplier TEXT NOT NULL, item TEXT NOT NULL, quantity TEXT NOT NULL, frequency TEXT NOT NULL, total INTEGER NOT NULL)",
                "CREATE TABLE settings(key TEXT PRIMARY KEY, value INTEGER NOT NULL)", "PRAGMA user_version = 1"}) s.execute(sql); }
            for (int i = 1; i <= 6; i++) update("INSERT INTO bar_tables(name) VALUES (?)", "Mesa " + i);
            for (String p : EXAMPLE_PRODUCTS) { String[] f = p.split(":"); update("INSERT INTO products(name, category, cents, active) VALUES (?, ?, ?, 1)", f[1], f[0], Long.parseLong(f[2])); }
            return update("INSERT INTO settings VALUES ('vat_bps', ?)", 1000); }); Files.createDirectories(dir.resolve("tickets")); }
        catch (Exception e) { db.close(); throw e; }
    }
    void close() throws SQLException { db.close(); }

    // Accounts
    boolean needsSetup() { return one("SELECT COUNT(*) FROM users") == 0; }
    /** The trimmed name must be new and the password at least 8 characters; only a salted PBKDF2 hash is kept. */
    void createUser(String name, char[] password, boolean admin) {
        String n = name.trim(); if (n.isEmpty()) throw new IllegalArgumentException("Escribe un nombre de usuario.");
        if (password.length < 8) throw new IllegalArgumentException("La contraseña debe tener al menos 8 caracteres.");
        if (one("SELECT COUNT(*) FROM users WHERE name = ?", n) > 0) throw new IllegalArgumentException("El usuario «" + n + "» ya existe.");
        byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt); update("INSERT INTO users VALUES (?, ?, ?, ?)", n, salt, hash(password, salt), admin ? 1 : 0);
    }
    /** True, and the user is remembered, when the trimmed name and the password match an account. */
    boolean login(String name, char[] password) {
        String n = name.trim(); List<Object[]> rows = query("SELECT salt, hash, admin FROM users WHERE name = ?", r -> new Object[]{r.getBytes(1), r.getBytes(2), r.getInt(3) == 1}, n);
        if (rows.isEmpty() || !MessageDigest.isEqual(hash(password, (byte[]) rows.get(0)[0]), (byte[]) rows.get(0)[1])) return false;
        user = n; admin = (Boolean) rows.get(0)[2]; return true;
    }
    String username() { return user; }
    boolean isAdmin() { return user != null && admin; }
    void logout() { user = null; admin = false; }
    List<User> users() { return query("SELECT name, admin FROM users ORDER BY rowid", r -> new User(r.getString(1), r.getInt(2) == 1)); }
    private static byte[] hash(char[] password, byte[] salt) {
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); } catch (GeneralSecurityException e) { throw new IllegalStateException(e); } finally { spec.clearPassword(); }
    }

    // Formats
    /** Spanish form with thousands dots and two decimals: "1.234,50 €", "-12,00 €". */
    static String euro(long cents) { long a = Math.abs(cents); return (cents < 0 ? "-" : "") + String.format(Locale.ROOT, "%,d", a / 100).replace(',', '.') + String.format(Locale.ROOT, ",%02d €", a % 100); }
    /** Cents from "2,50", "2.5" or "12"; empty, non-numeric, negative or more than two decimals is refused. */
    static long money(String text) { return decimal(text, "Escribe un importe, por ejemplo 2,50.", "El importe no puede ser negativo.", "El importe admite como máximo dos decimales.").movePointRight(2).longValueExact(); }
    /** "10 %", "10,5 %". */
    static String rateText(int bps) { return BigDecimal.valueOf(bps, 2).stripTrailingZeros().toPlainString().replace('.', ',') + " %"; }
    /** Basis points from "10", "10,5" or "10.5", from 0 to 100 %. */
    static int parseRate(String text) {
        BigDecimal v = decimal(text, "Escribe el impuesto en %, por ejemplo 10.", "El impuesto no puede ser negativo.", "El impuesto admite como máximo dos decimales.");
        if (v.compareTo(BigDecimal.valueOf(100)) > 0) throw new IllegalArgumentException("El impuesto debe estar entre 0 y 100 %."); return v.movePointRight(2).intValueExact();
    }
    private static BigDecimal decimal(String text, String invalid, String negative, String decimals) {
        String s = text.trim().replace(',', '.'); if (s.startsWith("-") && s.length() > 1) throw new IllegalArgumentException(negative);
        if (!s.matches("\\d{1,12}(\\.\\d*)?|\\.\\d+")) throw new IllegalArgumentException(invalid);
        BigDecimal v = new BigDecimal(s); if (v.scale() > 2) throw new IllegalArgumentException(decimals); return v;
    }

    // Tables, products and orders
    List<String> tables() { return query("SELECT name FROM bar_tables ORDER BY id", r -> r.getString(1)); }
    void addTable(String name) {
        if (name.isBlank()) throw new IllegalArgumentException("Escribe el nombre de la mesa.");
        if (one("SELECT COUNT(*) FROM bar_tables WHERE name = ?", name) > 0) throw new IllegalArgumentException("La mesa «" + name + "» ya existe.");
        update("INSERT INTO bar_tables(name) VALUES (?)", name);
    }
    /** Every product, available or not, in the order they were added. */
    List<Product> products() { return query("SELECT id, name, category, cents, active, photo FROM products ORDER BY id", r -> new Product(r.getLong(1), r.getString(2), r.getString(3), r.getLong(4), r.getInt(5) == 1, r.getBytes(6))); }
    /** Adds a product when id is null, else updates that one; the name must not be empty and the price above 0. */
    void putProduct(Long id, String name, String category, long cents, boolean active, byte[] photo) {
        String n = name.trim(); if (n.isEmpty()) throw new IllegalArgumentException("Escribe el nombre del producto.");
        if (cents <= 0) throw new IllegalArgumentException("El precio debe ser mayor que 0.");
        if (id == null) update("INSERT INTO products(name, category, cents, active, photo) VALUES (?, ?, ?, ?, ?)", n, category, cents, active ? 1 : 0, photo);
        else update("UPDATE products SET name = ?, category = ?, cents = ?, active = ?, photo = ? WHERE id = ?", n, category, cents, active ? 1 : 0, photo, id);
    }
    /** The table's open order, in the order the lines were added. */
    List<Line> cart(String table) { return query("SELECT name, quantity, price FROM cart WHERE table_name = ? ORDER BY id", LINE, table); }
    /** One more unit on the product's line, or a new line at the product's current name and price. */
    void addToCart(String table, Long productId) { tx(() -> update("UPDATE cart SET quantity = quantity + 1 WHERE table_name = ? AND product_id = ?", table, productId) > 0 ? 1
        : update("INSERT INTO cart(table_name, product_id, name, price, quantity) SELECT ?, id, name, cents, 1 FROM products WHERE id = ?", table, productId)); }
    /** Sets the units of the order's line at that row; 0 or less removes the line. */
    void quantity(String table, int row, int n) { tx(() -> {
        List<Long> ids = query("SELECT id FROM cart WHERE table_name = ? ORDER BY id", r -> r.getLong(1), table);
        if (row < 0 || row >= ids.size()) throw new IllegalArgumentException("Selecciona una línea del pedido.");
        return n <= 0 ? update("DELETE FROM cart WHERE id = ?", ids.get(row)) : update("UPDATE cart SET quantity = ? WHERE id = ?", n, ids.get(row)); }); }

    // Sales and tickets
    /**
     * Stores the table's order as the next sale, by the logged-in user at the current VAT rate,
     * and empties the order in the same transaction. VAT is included in the prices: vat = total −
     * round(total × 10000 / (10000 + bps)).
     */
    Sale checkout(String table) { return tx(() -> {
        List<Line> lines = cart(table); if (lines.isEmpty()) throw new IllegalArgumentException("El pedido está vacío.");
        long total = 0; for (Line l : lines) total += l.total(); int bps = vatRate(); long vat = total - Math.round(total * 10000.0 / (10000 + bps));
        Sale sale = new Sale(String.format("T-%06d", one("SELECT COUNT(*) FROM sales") + 1), LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS), table, user, bps, vat, total);
        update("INSERT INTO sales VALUES (?, ?, ?, ?, ?, ?, ?)", sale.id, sale.time.toString(), table, user, bps, vat, total);
        for (Line l : lines) update("INSERT INTO sale_lines(sale_id, name, quantity, price) VALUES (?, ?, ?, ?)", sale.id, l.name, l.quantity, l.price);
        update("DELETE FROM cart WHERE table_name = ?", table); return sale; }); }
    /** Every sale, newest first. */
    List<Sale> sales() { return query("SELECT id, time, table_name, worker, vat_bps, vat, total FROM sales ORDER BY time DESC, id DESC", r -> new Sale(r.getString(1), LocalDateTime.parse(r.getString(2)), r.getString(3), r.getString(4), r.getObject(5) == null ? null : r.getInt(5), r.getLong(6), r.getLong(7))); }
    String ticketText(Sale sale) {
        StringBuilder t = new StringBuilder(); String rule = "-".repeat(42) + "\n";
        t.append("miBar\n").append("Ticket ").append(sale.id).append('\n').append(sale.time.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))).append('\n').append("Mesa: ").append(sale.table).append('\n').append("Atendido por: ").append(sale.worker).append('\n').append(rule);
        for (Line l : query("SELECT name, quantity, price FROM sale_lines WHERE sale_id = ? ORDER BY id", LINE, sale.id)) t.append(String.format("%3d %-18.18s %9s %9s\n", l.quantity, l.name, euro(l.price), euro(l.total())));
        t.append(rule).append(String.format("%-28s %13s\n", "TOTAL", euro(sale.total)));
        if (sale.vatBps != null) t.append(String.format("%-28s %13s\n%-28s %13s\n", "Base imponible", euro(sale.total - sale.vat), "IVA (" + rateText(sale.vatBps) + ") incluido", euro(sale.vat)));
        return t.toString();
    }
    Path ticketPath(Sale sale) { return dir.resolve("tickets").resolve(sale.id + ".txt"); }
    void exportTicket(Sale sale) throws java.io.IOException { Files.writeString(ticketPath(sale), ticketText(sale), StandardCharsets.UTF_8); }
    /** The VAT included in new sales, in basis points. */
    int vatRate() { return (int) one("SELECT value FROM settings WHERE key = 'vat_bps'"); }
    void setVatRate(int bps) { update("UPDATE settings SET value = ? WHERE key = 'vat_bps'", bps); }

    // Suppliers, purchases and statistics
    List<String> suppliers() { return query("SELECT name FROM suppliers ORDER BY name COLLATE NOCASE", r -> r.getString(1)); }
    void addSupplier(String name) {
        String n = name.trim(); if (n.isEmpty()) throw new IllegalArgumentException("Escribe el nombre del distribuidor.");
        if (one("SELECT COUNT(*) FROM suppliers WHERE name = ?", n) > 0) throw new IllegalArgumentException("El distribuidor «" + n + "» ya existe.");
        update("INSERT INTO suppliers VALUES (?)", n);
    }
    /** The supplier leaves the list; its purchases keep its name. */
    void removeSupplier(String name) { update("DELETE FROM suppliers WHERE name = ?", name); }
    void addExpense(String supplier, String item, String quantity, String frequency, LocalDate date, long cents) {
        if (item.isBlank()) throw new IllegalArgumentException("Escribe qué se compra.");
        if (cents <= 0) throw new IllegalArgumentException("El importe debe ser mayor que 0.");
        update("INSERT INTO expenses(date, supplier, item, quantity, frequency, total) VALUES (?, ?, ?, ?, ?, ?)", date.toString(), supplier, item.trim(), quantity.trim(), frequency, cents);
    }
    /** Every purchase, newest date first. */
    List<Expense> expenses() { return query("SELECT date, supplier, item, quantity, frequency, total FROM expenses ORDER BY date DESC, id DESC", r -> new Expense(LocalDate.parse(r.getString(1)), r.getString(2), r.getString(3), r.getString(4), r.getString(5), r.getLong(6))); }
    /** Sales and purchases of the days from `from` to `to`, both included. */
    Totals totals(LocalDate from, LocalDate to) {
        String first = from.toString(), last = to.toString(); long expenses = one("SELECT COALESCE(SUM(total), 0) FROM expenses WHERE date BETWEEN ? AND ?", first, last);
        return query("SELECT COALESCE(SUM(total), 0), COALESCE(SUM(CASE WHEN vat_bps IS NULL THEN 0 ELSE vat END), 0), COUNT(*) - COUNT(vat_bps) FROM sales WHERE substr(time, 1, 10) BETWEEN ? AND ?",
            r -> new Totals(r.getLong(1), r.getLong(2), expenses, r.getInt(3)), first, last).get(0);
    }

    // SQL helpers
    private interface Rows<T> { T map(ResultSet r) throws SQLException; }
    private interface Work<T> { T run() throws Exception; }
    private static final Rows<Line> LINE = r -> new Line(r.getString(1), r.getInt(2), r.getLong(3));
    private <T> List<T> query(String sql, Rows<T> rows, Object... args) {
        try (PreparedStatement s = prepare(sql, args); ResultSet r = s.executeQuery()) { List<T> out = new ArrayList<>(); while (r.next()) out.add(rows.map(r)); return out; } catch (SQLException e) { throw failure(e); }
    }
    private long one(String sql, Object... args) { return query(sql, r -> r.getLong(1), args).get(0); }
    private int update(String sql, Object... args) { try (PreparedStatement s = prepare(sql, args)) { return s.executeUpdate(); } catch (SQLException e) { throw failure(e); } }
    private PreparedStatement prepare(String sql, Object... args) throws SQLException { PreparedStatement s = db.prepareStatement(sql); for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]); return s; }
    /** Runs the work in one transaction: all of it is stored, or nothing when it throws. */
    private <T> T tx(Work<T> work) {
        try { db.setAutoCommit(false); try { T result = work.run(); db.commit(); return result; } catch (Exception e) { db.rollback(); throw e; } finally { db.setAutoCommit(true); } }
        catch (RuntimeException e) { throw e; } catch (Exception e) { throw failure(e); }
    }
    private static IllegalStateException failure(Exception e) { return new IllegalStateException("Error de la base de datos: " + e.getMessage(), e); }
}
