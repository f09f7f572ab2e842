/*
 * Checks the clear-text import under Robolectric. ClearTextImportDialog.parse must turn Export's
 * block format back into date, title and body values, and CipherDetector.isClearText must tell
 * text files from binary ones by their bytes. Each input is written inline, next to the values it
 * must yield.
 */
package backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** What the import reads back from a file: Export's text, and which files count as clear text. */
@RunWith(RobolectricTestRunner.class)
public class ImportParsingTest {

    /**
     * The dashed line that separates a note's title line from its body in the exported text.
     */
    private static final String DASHES = "----------------------------------------";

    /**
     * Compares the three keys a parsed note carries; a missing key reads as null and fails against
     * any expected string, the empty title included.
     */
    private static void assertNote(ContentValues note, String date, String title, String body) {
        assertEquals(date, note.getAsString("date"));
        assertEquals(title, note.getAsString("title"));
        assertEquals(body, note.getAsString("body"));
    }

    @Test
    public void exportTextIsReadBackNoteByNote() {
        // The body keeps its inner blank lines but loses the two newlines before END, so
        // "One\n\ntwo\n\n" comes back as "One\n\ntwo"; a third trailing newline survives as one,
        // and an empty title line gives "".
        String text = "##### DATE: 2024-01-02 ##########\nFirst\n" + DASHES + "\nOne\n\ntwo\n\n"
                + "##### END #######################\n\n\n\n"
                + "##### DATE: 2024-01-03 ##########\n" + DASHES + "\nNo title, ends in a newline\n\n\n"
                + "##### END #######################\n\n\n\n";
        List<ContentValues> notes = ClearTextImportDialog.parse(text);
        assertEquals(2, notes.size());
        assertNote(notes.get(0), "2024-01-02", "First", "One\n\ntwo");
        assertNote(notes.get(1), "2024-01-03", "", "No title, ends in a newline\n");

        // Line ends written by another system, and a file cut off before its END line.
        String crlf = "##### DATE: 2024-02-01 ##########\r\nT\r\n" + DASHES + "\r\nBody\r\n\r\n"
                + "##### END #######################\r\n"
                + "##### DATE: 2024-02-02 ##########\r\nCut\r\n" + DASHES + "\r\nhalf a";
        // A block with no END line still counts, its body running to the end of the text.
        notes = ClearTextImportDialog.parse(crlf);
        assertEquals(2, notes.size());
        assertNote(notes.get(0), "2024-02-01", "T", "Body");
        assertNote(notes.get(1), "2024-02-02", "Cut", "half a");

        // A text without note blocks holds no notes.
        assertTrue(ClearTextImportDialog.parse("Dear diary,\nnothing here.\n").isEmpty());
        assertTrue(ClearTextImportDialog.parse("").isEmpty());
    }

    @Test
    public void controlBytesMakeAFileCipherText() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File clear = new File(dir, "clear.txt");
        Files.write(clear.toPath(), "##### DATE: 2024-01-02 ##########\n\tTabbed\r\n".getBytes("UTF-8"));
        File cipher = new File(dir, "cipher.bin");
        // The NUL and 0x10 control bytes mark this file as cipher text, while the tab and carriage
        // return in the first file leave it clear text.
        Files.write(cipher.toPath(), new byte[] {0x41, 0x42, 0x00, (byte) 0x9f, 0x10});
        assertTrue(CipherDetector.isClearText(RuntimeEnvironment.getApplication().getContentResolver(), Uri.fromFile(clear)));
        assertFalse(CipherDetector.isClearText(RuntimeEnvironment.getApplication().getContentResolver(), Uri.fromFile(cipher)));
    }
}
