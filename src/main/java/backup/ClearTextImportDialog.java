/*
 * Parses the export text into note rows and asks before inserting them. newInstance stores the
 * Uri, and onCreateDialog reads the whole file as UTF-8 and passes it to parse. confirmDialog then
 * shows how many notes were found. CipherTextImportDialog reuses parse and confirmDialog on
 * decrypted text. Nothing is written to the database until the positive button is pressed.
 */
package backup;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bratevan.diary.R;
import com.bratevan.diary.database.DiaryDatabase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an export file (the text Export writes) and, when confirmed, adds its notes to the diary.
 */
public class ClearTextImportDialog extends DialogFragment {

    /**
     * Line markers of the export format: a note block starts at a DATE line and ends at an END
     * line or at the next DATE line.
     */
    private static final String DATE = "##### DATE: ";
    private static final String END = "##### END";
    private static final String DASHES = "----------------------------------------";

    public static ClearTextImportDialog newInstance(Uri uri) {
        ClearTextImportDialog dialog = new ClearTextImportDialog();
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Uri uri = requireArguments().getParcelable("uri");
        byte[] content = CipherDetector.read(requireContext().getContentResolver(), uri);
        List<ContentValues> notes = parse(new String(content, StandardCharsets.UTF_8));
        return confirmDialog(requireContext(), notes);
    }

    /** Asks before adding the notes; the answer adds them and says how many. */
    static Dialog confirmDialog(Context context, List<ContentValues> notes) {
        // The count is computed once and fills the %1% placeholder of both the question and the
        // toast.
        String count = String.valueOf(notes.size());
        return new AlertDialog.Builder(context)
                .setTitle(R.string.import_notes)
                .setMessage(context.getString(R.string.import_found_notes).replace("%1%", count))
                .setPositiveButton(R.string.import_now, (d, w) -> {
                    DiaryDatabase db = DiaryDatabase.getInstance(context);
                    // Each parsed row goes to db.insert in file order, between one open and one
                    // close.
                    db.open();
                    for (ContentValues note : notes) {
                        db.insert(note);
                    }
                    db.close();
                    Toast.makeText(context, context.getString(R.string.notes_imported).replace("%1%", count),
                            Toast.LENGTH_LONG).show();
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * The notes of an export text: each block is the "##### DATE: d ##########" line, the title
     * line (absent for an empty title), the dashed line, the body, a blank line and the END line.
     */
    static List<ContentValues> parse(String text) {
        List<ContentValues> notes = new ArrayList<>();
        // Splits on LF or CRLF; the limit -1 keeps trailing empty strings, so blank lines at the
        // end of the text are kept.
        String[] lines = text.split("\r?\n", -1);
        int i = 0;
        while (i < lines.length) {
            // Lines outside a block, such as any header text, are skipped.
            if (!lines[i].startsWith(DATE)) {
                i++;
                continue;
            }
            // Strips the prefix and every '#', so "##### DATE: d ##########" gives "d".
            String date = lines[i].substring(DATE.length()).replace("#", "").trim();
            i++;
            String title = "";
            // A line other than the dashes right after DATE is the title; when the dashes come
            // first, the title stays empty.
            if (i < lines.length && !lines[i].equals(DASHES)) {
                title = lines[i];
                i++;
            }
            // Skips the dashed line if it is there; without one, the body starts on this line.
            if (i < lines.length && lines[i].equals(DASHES)) {
                i++;
            }
            int start = i;
            // The body runs to the END line, or to the next DATE line when END is missing, or to
            // the end of the text.
            while (i < lines.length && !lines[i].startsWith(END) && !lines[i].startsWith(DATE)) {
                i++;
            }
            // i is left on END, which the outer loop then skips as a non-DATE line, or on the next
            // DATE line, which starts the next block.
            int end = i;
            // Drops only the one blank line the export puts before END, so a body that ends in
            // blank lines keeps the others.
            if (end > start && lines[end - 1].isEmpty()) {
                end--;
            }
            // Rejoins the lines with '\n', so a CRLF file imports with LF line breaks.
            StringBuilder body = new StringBuilder();
            for (int k = start; k < end; k++) {
                if (k > start) {
                    body.append('\n');
                }
                body.append(lines[k]);
            }
            ContentValues note = new ContentValues();
            note.put("date", date);
            note.put("title", title);
            note.put("body", body.toString());
            notes.add(note);
        }
        return notes;
    }
}
