/*
 * Starts the real program on a fresh temporary folder in each test and checks the first window,
 * the refusal to open a folder whose database file is not a database, that an administrator
 * survives a close and restart, and the logo files written by Brand.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JScrollBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 18 and 19: start, close, logo files. */
class AppTest {
    @TempDir Path dir;
    /**
     * Every window is disposed after each test, because the Ui lookups scan all showing frames and
     * dialogs and would otherwise find ones left over from an earlier test.
     */
    @AfterEach void end() throws Exception { Ui.disposeAll(); }

    @Test void startOpensTheLoginWindowWithTheCustomUis() throws Exception {
        // The "datos" subfolder does not exist yet, so start-up has to create it along with the
        // database and tickets folder checked below.
        Ui ui = new Ui(dir.resolve("datos"));
        assertEquals("miBar · Gestión de bares", ui.frame.getTitle()); Ui.button(ui.frame, "Crear administrador");
        // Components created afterwards on the event thread must pick up the custom delegates, so
        // start-up has to register them as the defaults.
        assertTrue(Ui.on(() -> new JScrollBar().getUI() instanceof MiBar.ModernScrollUI && new JComboBox<String>().getUI() instanceof MiBar.ModernComboUI));
        assertTrue(Files.exists(dir.resolve("datos/mibar.db"))); assertTrue(Files.isDirectory(dir.resolve("datos/tickets")));
    }
    @Test void aFolderThatCannotBeOpenedShowsTheNoticeAndKeepsItsData() throws Exception {
        byte[] junk = "no es una base de datos, pero son datos del usuario".repeat(40).getBytes(); Files.write(dir.resolve("mibar.db"), junk);
        System.setProperty("mibar.data", dir.toString()); MiBar.main(new String[0]);
        assertTrue(Ui.notice("No se pudo abrir miBar").contains("Los datos existentes no se han sustituido."));
        // Once the notice is closed, no frame may remain showing, the file must be byte for byte
        // unchanged, and no tickets folder may have been created.
        assertFalse(Ui.on(() -> Arrays.stream(Frame.getFrames()).anyMatch(Frame::isShowing))); assertArrayEquals(junk, Files.readAllBytes(dir.resolve("mibar.db"))); assertFalse(Files.exists(dir.resolve("tickets")));
    }
    @Test void closingTheWindowClosesTheStoreThenTheWindow() throws Exception {
        // Reopening the same folder has to offer login rather than setup, which shows that the
        // administrator from the first run was saved.
        Ui ui = Ui.admin(dir); ui.close();
        Ui again = new Ui(dir); Ui.button(again.frame, "Iniciar sesión"); again.close();
    }
    @Test void brandWritesTheThreeLogoFiles() throws Exception {
        Brand.main(new String[]{dir.resolve("logos").toString()});
        // For size 64, the file is mibar-logo-64.png and must be 64 pixels wide.
        for (int s : new int[]{32, 64, 256}) assertEquals(s, ImageIO.read(dir.resolve("logos/mibar-logo-" + s + ".png").toFile()).getWidth());
    }
}
