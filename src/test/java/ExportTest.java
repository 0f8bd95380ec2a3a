/*
 * Exports the statistics page to PDF and to Excel and reads back the files written. Before each
 * test, one 3,00 € expense and one 11,00 € sale are seeded for today and the page is opened as
 * "admin". The PDF is checked through the extracted text of its first page, and the workbook
 * through Apache POI.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;

import javax.swing.JComboBox;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/** Jobs 16 and 17: the statistics exported to PDF and to Excel, read back from the files written. */
class ExportTest {
    @TempDir Path dir; Ui ui;
    /**
     * The seeding store is closed before Ui.login starts the window on the same folder.
     */
    @BeforeEach void data() throws Exception { Store s = Ui.store(dir); s.addSupplier("Makro"); s.addExpense("Makro", "Hielo", "2 bolsas", "Semanal", LocalDate.now(), 300); SalesTest.sale(s, 1100); s.close(); ui = Ui.login(dir); ui.page("Estadísticas"); }
    @AfterEach void end() throws Exception { Ui.disposeAll(); }

    @Test void pdfHasTheFiguresAndTheHistory() throws Exception {
        // The file is chosen without an extension, and the notice names informe.pdf, so the export
        // adds the ".pdf" extension.
        Ui.click(ui.frame, "Exportar PDF"); Ui.choose(dir.resolve("informe").toFile()); assertTrue(Ui.notice("Exportación completada").endsWith("informe.pdf"));
        PdfReader reader = new PdfReader(dir.resolve("informe.pdf").toString()); String text = new PdfTextExtractor(reader).getTextFromPage(1); reader.close();
        for (String part : new String[]{"miBar · Estadísticas", "Periodo: " + LocalDate.now(), "Cobrado", "11,00 €", "IVA registrado", "Ingresos sin IVA", "10,00 €", "Balance", "7,00 €", "Sin IVA"}) assertTrue(text.contains(part), part + " in " + text);
    }
    @Test void excelHasTheSalesAndPurchasesAndReplacesAFileOnlyWhenConfirmed() throws Exception {
        // Index 2 of the first combo box switches the page to the year view before exporting.
        Ui.on(() -> { Ui.all(ui.frame, JComboBox.class).get(0).setSelectedIndex(2); return null; });
        // The first export creates the file. The second export, to the same name, has to ask
        // "Sustituir archivo", and that is accepted.
        for (int i = 0; i < 2; i++) { Ui.click(ui.frame, "Exportar Excel"); Ui.choose(dir.resolve("libro.xlsx").toFile()); if (i == 1) Ui.accept(Ui.dialog("Sustituir archivo")); Ui.notice("Exportación completada"); }
        try (XSSFWorkbook book = new XSSFWorkbook(dir.resolve("libro.xlsx").toFile())) {
            // Each sheet has a header row plus one record, which shows that the second export
            // replaced the file rather than adding to it.
            Sheet sales = book.getSheet("Ventas"), expenses = book.getSheet("Gastos"); assertEquals(2, sales.getPhysicalNumberOfRows()); assertEquals(2, expenses.getPhysicalNumberOfRows());
            // Amounts are written as numbers in euros, not cents: the 1100-cent sale reads back as
            // a base of 10.0 in column 4 and a total of 11.0 in column 6.
            assertEquals("T-000001", sales.getRow(1).getCell(0).getStringCellValue()); assertEquals(10.0, sales.getRow(1).getCell(4).getNumericCellValue()); assertEquals(11.0, sales.getRow(1).getCell(6).getNumericCellValue());
            // The 300-cent expense reads back as 3.0 in column 5.
            assertEquals("Hielo", expenses.getRow(1).getCell(2).getStringCellValue()); assertEquals(3.0, expenses.getRow(1).getCell(5).getNumericCellValue());
        }
    }
}
