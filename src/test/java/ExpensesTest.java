/*
 * Checks the expense side of the program: adding and deleting suppliers and entering purchases
 * through the window, the day, month and year views of the statistics page, and the arithmetic of
 * Store.totals over a date range. The window tests either start with Ui.admin or seed data through
 * a Store and then log in with Ui.login. Each seeding store is closed before the window opens the
 * same folder.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 13 to 15: suppliers, purchases, statistics; and the rules of the totals. */
class ExpensesTest {
    @TempDir Path dir;
    @AfterEach void end() throws Exception { Ui.disposeAll(); }
    /**
     * The click is posted to run later so that the modal "Nuevo distribuidor" dialog does not
     * block; Ui.dialog then waits for that dialog to appear.
     */
    static void supplier(Ui ui, String name) throws Exception { Ui.click(ui.frame, "+ Distribuidor"); Ui.accept(Ui.dialog("Nuevo distribuidor"), name); }
    /**
     * The label text must match exactly; a label that only contains the text does not count.
     */
    static boolean shows(Ui ui, String text) throws Exception { return Ui.on(() -> Ui.all(ui.frame, JLabel.class).stream().anyMatch(l -> text.equals(l.getText()))); }

    @Test void suppliersAreAddedListedAndDeleted() throws Exception {
        Ui ui = Ui.admin(dir); ui.page("Gastos"); supplier(ui, "Makro"); supplier(ui, "Bodegas Sur");
        // The list is expected in alphabetical order, so the supplier added second shows first.
        Ui.click(ui.frame, "Gestionar distribuidores"); JDialog d = Ui.dialog("Distribuidores"); assertEquals(List.of("Bodegas Sur", "Makro"), Ui.rows(d));
        // Row 1 holds the supplier that was added first, because of the sorting; the delete then
        // needs a separate confirmation.
        Ui.on(() -> { Ui.all(d, JTable.class).get(0).setRowSelectionInterval(1, 1); return null; }); Ui.click(d, "Eliminar seleccionado"); Ui.accept(Ui.dialog("Eliminar distribuidor"));
        // The test reopens the folder with a fresh Store after closing the window, to prove that
        // the deletion was written to disk.
        Ui.waitFor(() -> Ui.rows(d).equals(List.of("Bodegas Sur"))); Ui.accept(d); ui.close();
        Store s = new Store(dir); assertEquals(List.of("Bodegas Sur"), s.suppliers()); s.close();
    }
    @Test void aPurchaseNeedsASupplierAndAValidDate() throws Exception {
        // With no suppliers, the purchase button shows a notice instead of the form.
        Ui ui = Ui.admin(dir); ui.page("Gastos"); Ui.click(ui.frame, "+ Registrar compra"); assertEquals("Añade primero un distribuidor.", Ui.notice("Revisa este paso"));
        supplier(ui, "Makro");
        // The fields are filled in order: item, quantity, amount with a decimal comma, and date.
        // The first date has month 13 and is rejected; the second one is stored.
        for (String date : new String[]{"2026-13-01", "2026-12-01"}) { Ui.click(ui.frame, "+ Registrar compra"); Ui.accept(Ui.dialog("Registrar compra"), "Cerveza", "3 cajas", "45,60", date); }
        assertEquals("Fecha inválida. Utiliza AAAA-MM-DD.", Ui.notice("Revisa este paso"));
        // "Puntual" is the frequency given when none is chosen, and 45,60 € comes back formatted
        // exactly as it was typed.
        Ui.waitFor(() -> Ui.rows(ui.frame).equals(List.of("2026-12-01 | Makro | Cerveza | 3 cajas | Puntual | 45,60 €")));
    }
    @Test void statisticsShowTheDayMonthAndYear() throws Exception {
        // The seeded data is 3,00 € of expenses today, 5,00 € last month and an 11,00 € sale
        // today; only today's figures appear on the default page.
        LocalDate today = LocalDate.now(), lastMonth = today.minusMonths(1); Store s = Ui.store(dir); s.addSupplier("Makro");
        s.addExpense("Makro", "Hielo", "", "Puntual", today, 300); s.addExpense("Makro", "Vasos", "", "Puntual", lastMonth, 500); SalesTest.sale(s, 1100); s.close();
        // At the default 10 % rate, 11,00 € splits into 10,00 € of income and 1,00 € of VAT; with
        // 3,00 € of expenses, the balance is 10,00 − 3,00 = 7,00 €.
        Ui ui = Ui.login(dir); ui.page("Estadísticas"); assertTrue(shows(ui, "Cobrado: 11,00 €     ·     IVA registrado: 1,00 €"));
        for (String figure : new String[]{"10,00 €", "3,00 €", "7,00 €"}) assertTrue(shows(ui, figure), figure);
        // The day view has 14 rows, and the last row is today.
        List<String> days = Ui.rows(ui.frame); assertEquals(14, days.size()); assertEquals(today.format(DateTimeFormatter.ofPattern("dd/MM")) + " | 11,00 € | 1,00 € | 10,00 € | 3,00 € | 7,00 €", days.get(13));
        Ui.on(() -> { Ui.all(ui.frame, JComboBox.class).get(0).setSelectedIndex(1); return null; }); List<String> months = Ui.rows(ui.frame);
        // The month view has 12 rows ending with the current month at index 11, so last month sits
        // at index 10: no income, 5,00 € spent, a balance of −5,00 €.
        assertEquals(12, months.size()); assertEquals(lastMonth.format(DateTimeFormatter.ofPattern("MM/yyyy")) + " | 0,00 € | 0,00 € | 0,00 € | 5,00 € | -5,00 €", months.get(10));
        Ui.on(() -> { Ui.all(ui.frame, JComboBox.class).get(0).setSelectedIndex(2); return null; }); List<String> years = Ui.rows(ui.frame);
        assertEquals(5, years.size()); assertTrue(years.get(4).startsWith(today.getYear() + " | 11,00 €"));
        // The chart gets one value for each of the five rows of the year view.
        assertEquals(5, Ui.on(() -> Ui.all(ui.frame, MiBar.Chart.class).get(0).values.size()));
    }
    @Test void totalsCountTheDaysOfTheRangeAndKeepDeletedSuppliersAndLegacySales() throws Exception {
        LocalDate from = LocalDate.of(2026, 3, 1), to = LocalDate.of(2026, 3, 31); Store s = Ui.store(dir); s.addSupplier("Makro");
        // The four expenses fall on the day before the range, the first day, the last day and the
        // day after; only 10 + 100 = 110 fall inside the range.
        s.addExpense("Makro", "a", "", "Puntual", from.minusDays(1), 1); s.addExpense("Makro", "b", "", "Puntual", from, 10); s.addExpense("Makro", "c", "", "Puntual", to, 100); s.addExpense("Makro", "d", "", "Puntual", to.plusDays(1), 1000);
        // Removing a supplier leaves its expenses in place, still carrying its name.
        s.removeSupplier("Makro"); assertEquals(List.of(), s.suppliers()); assertEquals("Makro", s.expenses().get(0).supplier);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("mibar.db"))) {
            // Rows are inserted straight into SQLite so that one of them can have NULL in its
            // fifth column, which is the sales column read back elsewhere as vatBps. Sales A and D
            // sit one second outside the range on either side; B and C sit exactly on its edges.
            c.createStatement().execute("INSERT INTO sales VALUES ('A', '2026-02-28T23:59:59', 'Mesa 1', 'admin', 1000, 1, 11), ('B', '2026-03-01T00:00:00', 'Mesa 1', 'admin', 1000, 10, 110),"
                + " ('C', '2026-03-31T23:59:59', 'Mesa 1', 'admin', NULL, 0, 1000), ('D', '2026-04-01T00:00:00', 'Mesa 1', 'admin', 1000, 100, 1100)"); }
        // Income is 110 + 1000 = 1110, VAT is 10 + 0, and the NULL row counts as one legacy
        // ticket. The net balance is 1110 − 10 − 110 = 990.
        Store.Totals t = s.totals(from, to); assertEquals(1110, t.income); assertEquals(10, t.vat); assertEquals(1, t.legacyTickets); assertEquals(110, t.expenses); assertEquals(1100 - 110, t.netBalance());
        // A blank item and a zero amount are both rejected.
        assertThrows(IllegalArgumentException.class, () -> s.addExpense("Makro", " ", "", "Puntual", from, 100)); assertThrows(IllegalArgumentException.class, () -> s.addExpense("Makro", "e", "", "Puntual", from, 0));
        // A removed supplier can be added again, but a name that differs only by surrounding
        // spaces counts as a duplicate.
        s.addSupplier("Makro"); assertThrows(IllegalArgumentException.class, () -> s.addSupplier(" Makro ")); s.close();
    }
}
