/*
 * Builds a Report with snapshot from the Store, then hands it to pdf or excel, which read only
 * that Report. snapshot fixes the period's first and last day, sums it, adds one labelled total
 * per earlier period for the history, and copies the period's sales and purchases. pdf lays out an
 * A4 document with the com.lowagie PDF classes. excel builds an Apache POI .xlsx workbook in
 * memory and writes it to the path at the end.
 */
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

/** Writes the Estadísticas page's figures to a PDF and its period's sales and purchases to an .xlsx workbook. */
public final class ExportReports {
    /** All that the writers need, read from the store on the event thread; the writers never touch the store. */
    static final class Report { final LocalDate from, to; final Store.Totals totals; final List<String> labels = new ArrayList<>(); final List<Store.Totals> history = new ArrayList<>(); final List<Store.Sale> sales = new ArrayList<>(); final List<Store.Expense> expenses = new ArrayList<>();
        /**
         * labels and history are filled in step by snapshot, so the same index gives a period's
         * label and its totals.
         */
        Report(LocalDate from, LocalDate to, Store.Totals totals) { this.from = from; this.to = to; this.totals = totals; } }
    private ExportReports() {}

    /**
     * The period of the reference date for mode 0 daily, 1 monthly or 2 annual, as showStats
     * computes it, with its history of 14 days, 12 months or 5 years, oldest first, and the
     * period's sales and purchases.
     */
    static Report snapshot(Store store, LocalDate date, int mode) {
        // Any mode other than 0 or 1 counts as annual. Example, mode 1 on the 15th of a March:
        // from is the 1st and to is the 31st of that March.
        LocalDate from = mode == 0 ? date : mode == 1 ? date.withDayOfMonth(1) : date.withDayOfYear(1), to = end(from, mode); Report r = new Report(from, to, store.totals(from, to));
        // Counting i down to 0 puts the oldest period first. The last entry, i = 0, is the
        // report's own period, so a daily report covers from minus 13 days up to from.
        for (int i = (mode == 0 ? 14 : mode == 1 ? 12 : 5) - 1; i >= 0; i--) { LocalDate d = mode == 0 ? from.minusDays(i) : mode == 1 ? from.minusMonths(i) : from.minusYears(i);
            // Each history period ends at end(d, mode). Because from is already the first day of
            // its month or year, minusMonths and minusYears keep d on a first day as well.
            r.labels.add(mode == 0 ? d.format(DateTimeFormatter.ofPattern("dd/MM")) : mode == 1 ? d.format(DateTimeFormatter.ofPattern("MM/yyyy")) : String.valueOf(d.getYear())); r.history.add(store.totals(d, end(d, mode))); }
        // Only the date part of the sale time is compared, with both ends included. store.sales()
        // is newest first, so r.sales keeps that order.
        for (Store.Sale s : store.sales()) if (!s.time.toLocalDate().isBefore(from) && !s.time.toLocalDate().isAfter(to)) r.sales.add(s);
        // Same inclusive range for purchases, newest date first as store.expenses() gives them.
        for (Store.Expense e : store.expenses()) if (!e.date.isBefore(from) && !e.date.isAfter(to)) r.expenses.add(e);
        return r;
    }
    /**
     * Correct only for a start on the first day of the month or year. For example, the 1st of a
     * February in a leap year plus one month minus one day gives the 29th.
     */
    private static LocalDate end(LocalDate start, int mode) { return mode == 0 ? start : mode == 1 ? start.plusMonths(1).minusDays(1) : start.plusYears(1).minusDays(1); }

    /** Title, period, the five figures and the history table, amounts as Store.euro writes them. */
    static void pdf(Report r, Path path) throws Exception {
        // A4 page with 40-point margins on every side.
        Document doc = new Document(PageSize.A4, 40, 40, 40, 40);
        try (OutputStream out = Files.newOutputStream(path)) {
            // The writer is attached before open so that every later add reaches the output
            // stream.
            PdfWriter.getInstance(doc, out); doc.open(); Font bold = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 10), plain = FontFactory.getFont(FontFactory.HELVETICA, 10);
            // The period prints both dates in ISO form, year first.
            doc.add(new Paragraph("miBar · Estadísticas", FontFactory.getFont(FontFactory.HELVETICA_BOLD, 18))); doc.add(new Paragraph("Periodo: " + r.from + " a " + r.to, plain));
            PdfPTable figures = new PdfPTable(2); figures.setSpacingBefore(14); figures.setWidthPercentage(60); figures.setHorizontalAlignment(Element.ALIGN_LEFT);
            // net subtracts the VAT and netBalance also subtracts the purchases. Example: income
            // 11000, vat 1000 and expenses 3000 give "110,00 €", "10,00 €", "100,00 €", "30,00 €"
            // and "70,00 €".
            String[][] rows = {{"Cobrado", Store.euro(r.totals.income)}, {"IVA registrado", Store.euro(r.totals.vat)}, {"Ingresos sin IVA", Store.euro(r.totals.net())}, {"Gastos", Store.euro(r.totals.expenses)}, {"Balance", Store.euro(r.totals.netBalance())}};
            for (String[] row : rows) { figures.addCell(new Phrase(row[0], bold)); cell(figures, row[1], plain); } doc.add(figures);
            // Six columns, one label and five amounts. setHeaderRows(1) repeats the heading row
            // when the table runs onto another page.
            PdfPTable history = new PdfPTable(6); history.setSpacingBefore(18); history.setWidthPercentage(100); history.setHeaderRows(1);
            for (String h : new String[]{"Periodo", "Cobrado", "IVA", "Sin IVA", "Gastos", "Balance"}) history.addCell(new Phrase(h, bold));
            // Each row adds exactly six cells, so the rows line up with the six headings.
            for (int i = 0; i < r.labels.size(); i++) { Store.Totals t = r.history.get(i); history.addCell(new Phrase(r.labels.get(i), plain)); for (long v : new long[]{t.income, t.vat, t.net(), t.expenses, t.netBalance()}) cell(history, Store.euro(v), plain); }
            // The document is closed inside the try, which completes the PDF before the stream
            // closes.
            doc.add(history); doc.close();
        }
    }
    /**
     * Amount cells are right-aligned so the decimals line up.
     */
    private static void cell(PdfPTable table, String text, Font font) { PdfPCell c = new PdfPCell(new Phrase(text, font)); c.setHorizontalAlignment(Element.ALIGN_RIGHT); table.addCell(c); }

    /** Sheets "Ventas" and "Gastos" with the period's rows, amounts as numbers in euros. */
    static void excel(Report r, Path path) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            // One shared style shows each amount with grouping and two decimals, followed by the
            // euro sign.
            CellStyle euros = book.createCellStyle(); euros.setDataFormat(book.createDataFormat().getFormat("#,##0.00 \"€\""));
            Sheet sales = book.createSheet("Ventas"); row(sales, euros, "Ticket", "Fecha", "Mesa", "Trabajador", "Base", "IVA", "Total");
            // The value order must match the seven headings. s.total − s.vat is a long, so it is
            // boxed to a Long and written as euros. A sale with no VAT split gets text in Base and
            // IVA, while Total stays a number.
            for (Store.Sale s : r.sales) row(sales, euros, s.id, s.time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), s.table, s.worker, s.vatBps == null ? "Sin desglose" : s.total - s.vat, s.vatBps == null ? "No registrado" : s.vat, s.total);
            Sheet expenses = book.createSheet("Gastos"); row(expenses, euros, "Fecha", "Distribuidor", "Compra", "Cantidad / unidad", "Frecuencia", "Importe total");
            // Quantity is stored as free text and is written as text.
            for (Store.Expense e : r.expenses) row(expenses, euros, e.date.toString(), e.supplier, e.item, e.quantity, e.frequency, e.total);
            // Seven columns covers the wider Ventas sheet. Sizing runs after all rows exist so the
            // widths fit their content.
            for (Sheet s : book) for (int c = 0; c < 7; c++) s.autoSizeColumn(c);
            try (OutputStream out = Files.newOutputStream(path)) { book.write(out); }
        }
    }
    /** Appends a row: a Long is an amount in cents, written as euros; anything else as text. */
    private static void row(Sheet sheet, CellStyle euros, Object... values) {
        // With rows created one after another from 0, the count of existing rows is the next free
        // index: the heading goes in row 0 and the first data row in row 1.
        Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
        // Example: a Long of 1250 becomes the number 12.5, shown through the euro style. Any other
        // type, such as a String id, is written as text.
        for (int i = 0; i < values.length; i++) if (values[i] instanceof Long cents) { row.createCell(i).setCellValue(cents / 100.0); row.getCell(i).setCellStyle(euros); } else row.createCell(i).setCellValue(String.valueOf(values[i]));
    }
}
