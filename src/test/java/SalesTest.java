/*
 * Checks selling through the window and through Store: choosing tables, carts kept per table
 * across a restart, checkout and the ticket file, the tickets page, changing the VAT rate, editing
 * products and their photos, and the rules of carts and the VAT split. Amounts are in cents and
 * VAT rates in basis points, so 1000 means 10 %. The sale helper, used by the other test classes
 * too, records a one-product sale for a given total.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6 to 12: tables, orders, checkout and tickets, tickets page, VAT rate, products, photos; and the rules of orders and VAT. */
class SalesTest {
    @TempDir Path dir;
    @AfterEach void end() throws Exception { Ui.disposeAll(); }
    /**
     * The first combo box in the frame is the table selector.
     */
    static String selectedTable(Ui ui) throws Exception { return Ui.on(() -> (String) Ui.all(ui.frame, JComboBox.class).get(0).getSelectedItem()); }
    static void selectRow(Ui ui, int row) throws Exception { Ui.on(() -> { Ui.all(ui.frame, JTable.class).get(0).setRowSelectionInterval(row, row); return null; }); }
    /**
     * Each call creates a product priced at the given cents and takes the last entry of products()
     * as that new product. It then adds it to "Mesa 1" and checks out that table.
     */
    static Store.Sale sale(Store s, long cents) { s.putProduct(null, "Producto " + cents, "Comidas", cents, true, null); List<Store.Product> p = s.products(); s.addToCart("Mesa 1", p.get(p.size() - 1).id); return s.checkout("Mesa 1"); }

    @Test void aNewTableBecomesTheSelectedOne() throws Exception {
        // "Mesa 1" is the table selected when the program starts.
        Ui ui = Ui.admin(dir); assertEquals("Mesa 1", selectedTable(ui));
        Ui.click(ui.frame, "+ Mesa"); Ui.accept(Ui.dialog("Nueva mesa"), "Terraza");
        // The new table is selected only once the click posted later has run, so the test has to
        // wait for it.
        Ui.waitFor(() -> "Terraza".equals(selectedTable(ui)));
    }
    @Test void eachTableKeepsItsOrderAlsoAfterARestart() throws Exception {
        Ui ui = Ui.admin(dir); Ui.click(ui.frame, "Comidas"); Ui.click(ui.frame, "Tortilla de patatas");
        // Typing "CAÑA" in upper case into the search field still finds "Cerveza caña"; the check
        // below requires that every other visible card is hidden.
        Ui.click(ui.frame, "Bebidas"); Ui.on(() -> { Ui.fill(ui.frame, "CAÑA"); return null; }); Ui.button(ui.frame, "Cerveza caña");
        assertFalse(Ui.on(() -> Ui.all(ui.frame, MiBar.ProductCard.class).stream().anyMatch(c -> c.isShowing() && !c.getText().equals("Cerveza caña"))));
        Ui.click(ui.frame, "Cerveza caña"); Ui.click(ui.frame, "Cerveza caña");
        // The second click on the same product raises its quantity to 2 instead of adding a line,
        // so that line totals 2 × 2,20 = 4,40 €.
        assertEquals(List.of("Tortilla de patatas | 1 | 3,50 € | 3,50 €", "Cerveza caña | 2 | 2,20 € | 4,40 €"), Ui.rows(ui.frame));
        // Ui.button only waits for the checkout button without pressing it; the total shown is
        // 3,50 + 4,40 = 7,90 €.
        Ui.button(ui.frame, "Cobrar y generar ticket"); assertTrue(Ui.on(() -> Ui.all(ui.frame, JLabel.class).stream().anyMatch(l -> "Total: 7,90 €".equals(l.getText()))));
        // The beer goes down from 2 to 1, the tortilla goes up from 1 to 2, and then the beer line
        // is removed.
        selectRow(ui, 1); Ui.click(ui.frame, "− Unidad"); selectRow(ui, 0); Ui.click(ui.frame, "+ Unidad"); selectRow(ui, 1); Ui.click(ui.frame, "Quitar");
        assertEquals(List.of("Tortilla de patatas | 2 | 3,50 € | 7,00 €"), Ui.rows(ui.frame));
        Ui.on(() -> { Ui.all(ui.frame, JComboBox.class).get(0).setSelectedItem("Mesa 2"); return null; }); assertEquals(List.of(), Ui.rows(ui.frame));
        // One beer is left on "Mesa 2" before closing, so that the restart below can show that
        // each table kept its own cart.
        Ui.click(ui.frame, "Cerveza caña"); ui.close();
        Ui again = Ui.login(dir); assertEquals(List.of("Tortilla de patatas | 2 | 3,50 € | 7,00 €"), Ui.rows(again.frame));
        Ui.on(() -> { Ui.all(again.frame, JComboBox.class).get(0).setSelectedItem("Mesa 2"); return null; }); assertEquals(List.of("Cerveza caña | 1 | 2,20 € | 2,20 €"), Ui.rows(again.frame));
    }
    @Test void checkoutStoresTheSaleAndWritesAndShowsItsTicket() throws Exception {
        // Checkout first asks for confirmation; the ticket dialog opens only after that.
        Ui ui = Ui.admin(dir); Ui.click(ui.frame, "Cerveza caña"); Ui.click(ui.frame, "Cobrar y generar ticket"); Ui.accept(Ui.dialog("Confirmar venta"));
        JDialog ticket = Ui.dialog("T-000001"); String text = Ui.on(() -> Ui.all(ticket, JTextArea.class).get(0).getText());
        assertTrue(text.contains("Mesa: Mesa 1") && text.contains("2,20 €") && text.contains("IVA (10 %) incluido"), text);
        // The ticket file under tickets/ holds exactly the text that was shown, and closing the
        // ticket leaves the table's cart empty.
        assertEquals(text, Files.readString(dir.resolve("tickets/T-000001.txt"))); Ui.accept(ticket); assertEquals(List.of(), Ui.rows(ui.frame));
    }
    @Test void ticketsPageListsSalesAndRegeneratesATicket() throws Exception {
        Store s = Ui.store(dir); sale(s, 1100); s.close(); Ui ui = Ui.login(dir); ui.page("Tickets");
        // The second column is the time of the sale, so it is matched loosely; at 10 %, the 11,00
        // € sale shows a base of 10,00 € and 1,00 € of VAT.
        assertTrue(Ui.rows(ui.frame).get(0).matches("T-000001 \\| .* \\| Mesa 1 \\| admin \\| 10,00 € \\| 1,00 € \\| 11,00 €"), Ui.rows(ui.frame).get(0));
        selectRow(ui, 0); Ui.click(ui.frame, "Ver / regenerar ticket"); Ui.accept(Ui.dialog("T-000001"));
        // Regenerating the ticket writes the file again from the stored sale.
        assertTrue(Files.readString(dir.resolve("tickets/T-000001.txt")).contains("11,00 €"));
    }
    @Test void aNewVatRateAppliesToNewSalesOnly() throws Exception {
        Store s = Ui.store(dir); sale(s, 1100); s.close(); Ui ui = Ui.login(dir); ui.page("Tickets");
        // The rate is typed as a percentage, "21", and stored as 2100 basis points.
        Ui.click(ui.frame, "Editar impuesto"); Ui.accept(Ui.dialog("Impuesto de los tickets"), "21");
        Ui.waitFor(() -> Ui.all(ui.frame, JLabel.class).stream().anyMatch(l -> "IVA incluido actual: 21 %".equals(l.getText()))); ui.close();
        // Sales are listed newest first, so the new sale has 2100 while the earlier one keeps the
        // 1000 it was recorded with.
        s = Ui.store(dir); assertEquals(2100, sale(s, 1210).vatBps); assertEquals(List.of(2100, 1000), s.sales().stream().map(x -> x.vatBps).toList()); s.close();
    }
    @Test void productsAreAddedFromSalesAndEditedInProducts() throws Exception {
        // A product added from the sales page gets a card right away; the Productos row shows it
        // in Bebidas and available.
        Ui ui = Ui.admin(dir); Ui.click(ui.frame, "+ Añadir producto"); Ui.accept(Ui.dialog("Añadir producto"), "Caña doble", "3,10"); Ui.button(ui.frame, "Caña doble");
        ui.page("Productos"); List<String> rows = Ui.rows(ui.frame); assertEquals("Caña doble | Bebidas | 3,10 € | Sí", rows.get(rows.size() - 1));
        selectRow(ui, rows.size() - 1); Ui.click(ui.frame, "Editar seleccionado"); JDialog d = Ui.dialog("Editar producto");
        // Availability is unticked, null leaves the name field untouched, and the price changes to
        // 3,50.
        Ui.on(() -> { Ui.all(d, JCheckBox.class).get(0).setSelected(false); return null; }); Ui.accept(d, null, "3,50");
        Ui.waitFor(() -> Ui.rows(ui.frame).get(rows.size() - 1).equals("Caña doble | Bebidas | 3,50 € | No"));
        // The test first waits for another card to be shown; after that, the unavailable product
        // must have no card.
        ui.page("Ventas"); Ui.button(ui.frame, "Agua mineral"); assertFalse(Ui.on(() -> Ui.all(ui.frame, MiBar.ProductCard.class).stream().anyMatch(c -> c.getText().equals("Caña doble"))));
    }
    @Test void aChosenPhotoIsResizedAndShownOnTheCard() throws Exception {
        // The picture is 960 × 480. The second file is 13 MB of zero bytes, which is over the 12
        // MB limit.
        Path png = dir.resolve("foto.png"), huge = dir.resolve("enorme.png"); ImageIO.write(new BufferedImage(960, 480, BufferedImage.TYPE_INT_ARGB), "png", png.toFile()); Files.write(huge, new byte[13 * 1024 * 1024]);
        Ui ui = Ui.admin(dir.resolve("datos")); ui.page("Productos"); selectRow(ui, 0);
        // The large file is checked for size and rejected with a notice before the picture is
        // used, and the dialog stays open for another try.
        Ui.click(ui.frame, "Editar seleccionado"); JDialog edit = Ui.dialog("Editar producto"); Ui.click(edit, "Elegir foto…"); Ui.choose(huge.toFile());
        assertEquals("La imagen no puede superar 12 MB.", Ui.notice("Revisa este paso")); Ui.click(edit, "Elegir foto…"); Ui.choose(png.toFile()); Ui.accept(edit);
        ui.page("Ventas"); MiBar.ProductCard card = Ui.on(() -> Ui.all(ui.frame, MiBar.ProductCard.class).get(0));
        // The card draws a 480-pixel-wide image, and the stored photo is 480 pixels high.
        assertEquals(480, card.image.getWidth()); assertEquals(480, ImageIO.read(new ByteArrayInputStream(card.product.photoData)).getHeight());
        // "Usar predeterminada" clears the stored photo, so the product goes back to having null
        // photo data.
        ui.page("Productos"); selectRow(ui, 0); Ui.click(ui.frame, "Editar seleccionado"); JDialog d = Ui.dialog("Editar producto"); Ui.click(d, "Usar predeterminada"); Ui.accept(d);
        ui.page("Ventas"); assertNull(Ui.on(() -> Ui.all(ui.frame, MiBar.ProductCard.class).get(0)).product.photoData);
    }
    @Test void vatIsSplitOutOfTheTotalAtTheRateOfTheSale() throws Exception {
        Store s = Ui.store(dir);
        // Each row gives a rate, a total and the expected VAT, which is the total × rate / (10000
        // + rate) rounded: 220 × 1000 / 11000 = 20, and 1000 × 2100 / 12100 = 173.55, which
        // becomes 174. A zero rate gives no VAT.
        for (int[] c : new int[][]{{1000, 220, 20}, {2100, 1000, 174}, {0, 999, 0}}) { s.setVatRate(c[0]); Store.Sale sale = sale(s, c[1]); assertEquals(c[1], sale.total); assertEquals(c[2], sale.vat); assertEquals(c[0], sale.vatBps); }
        // Sale ids are numbered in sequence, with six digits, and listed newest first.
        assertEquals(List.of("T-000003", "T-000002", "T-000001"), s.sales().stream().map(x -> x.id).toList());
        // Index 1 is the 21 % sale: its base is 10,00 − 1,74 = 8,26 €.
        assertTrue(s.ticketText(s.sales().get(1)).matches("(?s).*Base imponible +8,26 €\\nIVA \\(21 %\\) incluido +1,74 €.*")); s.close();
    }
    @Test void orderRules() throws Exception {
        // The test relies on the order of the preset products: index 5 is the beer and index 0 is
        // the water.
        Store s = Ui.store(dir); Long caña = s.products().get(5).id, agua = s.products().get(0).id;
        // Checking out an empty cart throws an exception.
        assertThrows(IllegalArgumentException.class, () -> s.checkout("Mesa 1"));
        // Adding the beer again adds to its first line, so the quantities are [2, 1] and not three
        // lines.
        s.addToCart("Mesa 1", caña); s.addToCart("Mesa 1", agua); s.addToCart("Mesa 1", caña); assertEquals(List.of(2, 1), s.cart("Mesa 1").stream().map(l -> l.quantity).toList());
        // After the price changes to 300, the existing beer line still uses 220 per unit, so three
        // units total 660.
        s.putProduct(caña, "Caña", "Bebidas", 300, true, null); s.addToCart("Mesa 1", caña); assertEquals(3 * 220, s.cart("Mesa 1").get(0).total());
        // Both 0 on the three-beer line and −1 on the one-unit water line remove the line, and the
        // line after it moves up to row 0.
        s.quantity("Mesa 1", 0, 0); assertEquals("Agua mineral", s.cart("Mesa 1").get(0).name); s.quantity("Mesa 1", 0, -1); assertTrue(s.cart("Mesa 1").isEmpty());
        // With the cart empty, row 0 no longer exists, so the call throws; "Mesa 2" was never
        // touched and stays empty.
        assertThrows(IllegalArgumentException.class, () -> s.quantity("Mesa 1", 0, 2)); assertTrue(s.cart("Mesa 2").isEmpty());
        // Table names must be unique and not blank.
        assertThrows(IllegalArgumentException.class, () -> s.addTable("Mesa 1")); assertThrows(IllegalArgumentException.class, () -> s.addTable(" "));
        // A product needs a non-blank name and a price above zero.
        assertThrows(IllegalArgumentException.class, () -> s.putProduct(null, " ", "Bebidas", 100, true, null)); assertThrows(IllegalArgumentException.class, () -> s.putProduct(null, "Gratis", "Bebidas", 0, true, null)); s.close();
    }
}
