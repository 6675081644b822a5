/*
 * Checks text.dat against the game's source: it scans src/main/java for text ids passed to getText
 * and the two bottom bar drawers, and for each of the five languages asserts table 4 has 110
 * entries and a non-empty string for each id found. It also wraps the page texts with the hud's
 * own wrapText and rejects a count of exactly 5 lines, requires every table 3 line to fit 100
 * pixels in the small system font, and expects 36 non-empty strings in table 5. The last checks
 * pin entry 1 of table 4 to each language's word for play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** text.dat read through GameUtil.readTextTable, as the menus, pages and rivals read it. */
public class TextTest extends GameTestBase {

    // the ids of table 4 that the code draws: getText(n), soft key pairs and the records rows
    private static Set<Integer> idsUsed() throws Exception {
        Set<Integer> ids = new TreeSet<Integer>();
        // The first argument may be decimal or hex and a second integer is optional, so
        // drawSoftKeys(g, 0x10, 12) adds 16 and 12; Integer.decode reads both forms and -1 is
        // skipped.
        Pattern use = Pattern.compile("(?:getText\\(|drawSoftKeys\\(g, |drawBottomBar\\(graphics, )(0x[0-9a-fA-F]+|\\d+)(?:, (-?\\d+))?\\)");
        for (File source : new File("src/main/java").listFiles()) {
            Matcher m = use.matcher(new String(Files.readAllBytes(source.toPath()), "UTF-8"));
            while (m.find()) {
                for (int g = 1; g <= 2; g++) {
                    if (m.group(g) != null && !m.group(g).equals("-1")) {
                        ids.add(Integer.decode(m.group(g)));
                    }
                }
            }
        }
        ids.add(36);
        ids.add(37);
        return ids;
    }

    private static String[] table(int table, int language) throws Exception {
        return (String[]) callStatic("GameUtil", "readTextTable", table, language);
    }

    private static int pageLines(String page) throws Exception {
        // The line count comes from the hud's wrapText on the page's words, so it matches what the
        // screen wraps.
        return ((String[]) call(hud(), "wrapText", (Object) callStatic("GameUtil", "splitWords", page))).length;
    }

    @Test
    public void everyTableInEveryLanguageHoldsWhatTheCodeReads() throws Exception {
        ready();
        Set<Integer> ids = idsUsed();
        // More than 90 ids guards against the pattern matching nothing, which would make the
        // checks below pass empty.
        assertTrue(ids.size() > 90);
        for (int language = 0; language < 5; language++) {
            String[] texts = table(4, language);
            assertEquals(110, texts.length);
            for (int id : ids) {
                // Ids count from 1, so id n is texts[n - 1]; text 2, the first main menu entry, is
                // index 1, "Play" in language 1.
                assertFalse("language " + language + " text " + id, texts[id - 1].isEmpty());
            }
            for (int page = 0; page < 3; page++) {
                assertNotEquals("language " + language + " page " + page, 5, pageLines(table(page, language)[0]));
            }
            assertNotEquals(5, pageLines(texts[106]));
            String[] controls = table(3, language);
            assertTrue(controls.length > 6);
            for (String line : controls) {
                // Width is measured with the emulator's small plain system font.
                assertTrue(line, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(line) <= 100);
            }
            String[] rivals = table(5, language);
            assertEquals(36, rivals.length);
            for (String line : rivals) {
                assertFalse(line.isEmpty());
            }
        }
        // Table 6 is checked in language 0 only.
        assertNotEquals(5, pageLines(table(6, 0)[0]));
        assertEquals("Spielen", table(4, 0)[1]);
        assertEquals("Play", table(4, 1)[1]);
        assertEquals("Jugar", table(4, 2)[1]);
        assertEquals("Jouer", table(4, 3)[1]);
        assertEquals("Gioca", table(4, 4)[1]);
    }
}
