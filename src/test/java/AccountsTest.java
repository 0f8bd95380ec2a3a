/*
 * Drives the application through its windows, then opens a new Store on the same directory to
 * check what was stored. It also checks Store's rules for accounts, money and VAT rates directly.
 * Each test gets its own empty directory, so each starts from a new database.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 to 5 (first administrator, log in and out, roles, users) and the rules of accounts and formats. */
class AccountsTest {
    /**
     * JUnit supplies a new empty directory for each test, so needsSetup starts out true.
     */
    @TempDir Path dir;
    /**
     * Runs after every test, whether it passed or failed.
     */
    @AfterEach void end() throws Exception { Ui.disposeAll(); }

    @Test void firstRunCreatesTheAdministratorOnceThePasswordsMatch() throws Exception {
        Ui ui = new Ui(dir); ui.form("Crear administrador", "admin", Ui.PASSWORD, "otra-clave");
        // The expected text is the refusal for a confirmation that differs from the password.
        assertEquals("Las contraseñas no coinciden.", Ui.notice("Revisa este paso"));
        ui.form("Crear administrador", "admin", Ui.PASSWORD, Ui.PASSWORD); Ui.button(ui.frame, "Ventas"); ui.close();
        // Reopening the Store shows that the account reached the database as an administrator.
        Store store = new Store(dir); assertFalse(store.needsSetup()); assertTrue(store.login("admin", Ui.PASSWORD.toCharArray()) && store.isAdmin()); store.close();
    }
    @Test void logoutReturnsToTheLoginFormWhichRefusesAWrongPassword() throws Exception {
        Ui ui = Ui.admin(dir); Ui.on(() -> Ui.all(ui.frame, javax.swing.JButton.class).stream().filter(b -> "logout".equals(b.getName())).findFirst().get()).doClick();
        // "secreto12" has nine characters, so it passes the length rule and is refused only
        // because its hash does not match.
        ui.form("Iniciar sesión", "admin", "secreto12"); assertEquals("Usuario o contraseña incorrectos.", Ui.notice("Revisa este paso"));
        ui.form("Iniciar sesión", "admin", Ui.PASSWORD); Ui.button(ui.frame, "Ventas");
    }
    @Test void workersSeeOnlySalesAndTickets() throws Exception {
        Ui ui = Ui.admin(dir); List<String> all = List.of("Ventas", "Tickets", "Productos", "Gastos", "Estadísticas", "Usuarios");
        for (String page : all) Ui.button(ui.frame, page); ui.close();
        // The worker account is created directly in the Store, with admin false.
        Store store = new Store(dir); store.createUser("ana", Ui.PASSWORD.toCharArray(), false); store.close();
        Ui worker = new Ui(dir); worker.form("Iniciar sesión", "ana", Ui.PASSWORD); Ui.button(worker.frame, "Tickets");
        assertEquals(List.of("Ventas", "Tickets"), Ui.on(() -> Ui.all(worker.frame, MiBar.NavigationButton.class).stream().map(b -> b.getText()).toList()));
    }
    @Test void usersPageListsAccountsAndCreatesWorkersAndAdministrators() throws Exception {
        Ui ui = Ui.admin(dir); ui.page("Usuarios");
        for (String[] user : new String[][]{{"ana", "0"}, {"luis", "1"}}) { Ui.click(ui.frame, "+ Crear usuario"); JDialog d = Ui.dialog("Crear usuario");
            // Index 0 is expected to give a worker account and index 1 an administrator, matching
            // the roles checked below.
            Ui.on(() -> { Ui.all(d, JComboBox.class).get(0).setSelectedIndex(Integer.parseInt(user[1])); return null; }); Ui.accept(d, user[0], Ui.PASSWORD, Ui.PASSWORD); }
        // Three rows: the first administrator plus the two new accounts.
        Ui.waitFor(() -> Ui.rows(ui.frame).size() == 3);
        assertEquals(List.of("admin | Administrador", "ana | Trabajador", "luis | Administrador"), Ui.rows(ui.frame));
    }
    @Test void accountRules() throws Exception {
        Store store = new Store(dir); assertTrue(store.needsSetup());
        // "corta12" has seven characters, below the minimum of eight.
        assertThrows(IllegalArgumentException.class, () -> store.createUser("admin", "corta12".toCharArray(), true));
        // A blank name trims to empty.
        assertThrows(IllegalArgumentException.class, () -> store.createUser("  ", Ui.PASSWORD.toCharArray(), true));
        // The spaces are trimmed away, so the account is stored as "admin" and the next call is a
        // duplicate.
        store.createUser(" admin ", Ui.PASSWORD.toCharArray(), true);
        assertThrows(IllegalArgumentException.class, () -> store.createUser("admin", "otra-clave".toCharArray(), false));
        // A failed login remembers no user, so isAdmin stays false.
        assertFalse(store.login("admin", "otra-clave".toCharArray())); assertFalse(store.login("nadie", Ui.PASSWORD.toCharArray())); assertFalse(store.isAdmin());
        // The trailing space is trimmed at login too.
        assertTrue(store.login("admin ", Ui.PASSWORD.toCharArray())); assertEquals("admin", store.username());
        store.logout(); assertFalse(store.isAdmin()); store.close();
    }
    @Test void formatRules() {
        // -5 takes the sign first and then "0,05".
        assertEquals("0,00 €", Store.euro(0)); assertEquals("1.234,50 €", Store.euro(123450)); assertEquals("-12,00 €", Store.euro(-1200)); assertEquals("-0,05 €", Store.euro(-5));
        assertEquals(250, Store.money("2,50")); assertEquals(250, Store.money(" 2.5 ")); assertEquals(1200, Store.money("12"));
        // "1,234" becomes 1.234, with three decimals. "1e3" fails the digit pattern. "-1" gets the
        // negative message.
        for (String bad : new String[]{"", "abc", "-1", "1,234", "1e3"}) assertThrows(IllegalArgumentException.class, () -> Store.money(bad), bad);
        assertEquals("10 %", Store.rateText(1000)); assertEquals("10,5 %", Store.rateText(1050)); assertEquals("0 %", Store.rateText(0));
        // Basis points: "100" gives 10000.
        assertEquals(1050, Store.parseRate("10,5")); assertEquals(1050, Store.parseRate("10.5")); assertEquals(10000, Store.parseRate("100"));
        // "100,01" is above 100 % and "10,555" has three decimals.
        for (String bad : new String[]{"100,01", "-1", "diez", "10,555"}) assertThrows(IllegalArgumentException.class, () -> Store.parseRate(bad), bad);
    }
}
