/*
 * Exports every diary entry as one plain-text file and hands it to another app, and starts the
 * import of a chosen backup file. Export goes through exportDiary, which checks the entry count
 * read in onCreate, builds the text from the database, writes it to export/notes.txt under the
 * cache directory, wraps it in a FileProvider content URI and starts a send intent. Each failing
 * step opens its own error activity instead. Import opens the system file picker, whose result
 * callback checks whether the picked file is clear text or cipher text and shows the matching
 * import dialog.
 */
package com.bratevan.diary.activity.export;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import backup.CipherDetector;
import backup.ClearTextImportDialog;
import backup.CipherTextImportDialog;

import com.bratevan.diary.R;

import base.BaseActivity;

import com.bratevan.diary.database.DiaryDatabase;

import util.AppLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class Export extends BaseActivity {

    /**
     * Number of entries, read once in onCreate. It keeps the value from when the screen opened,
     * and exportDiary refuses to export while it is below 1.
     */
    private int entryCount;
    private final ActivityResultLauncher<Intent> filePickerLauncher;

    public Export() {
        // The launcher is registered while the activity is being constructed, because androidx
        // only allows registration before the activity reaches the STARTED state. Launching it
        // later delivers the result to onFilePickerResult.
        this.filePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),this::onFilePickerResult);
        this.entryCount = 0;
    }

    private boolean isResolvable(Intent intent){
        return intent.resolveActivity(getPackageManager()) != null;
    }

    private void launchFilePicker(){
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        Intent chooser = Intent.createChooser(intent, "Choose a file");// Sets a custom title for the Intent Chooser dialog.
        filePickerLauncher.launch(chooser);
    }

    /**
     * Writes the export text to the cache and returns the file, or null when anything fails. An
     * IOException shows a toast and ExportCacheIOFileError. Any other exception, including one
     * from reading the database, opens ExportCacheExceptionError with its message.
     */
    private File createExportFile(){
        File file = null;
        try {
            File path = new File(getCacheDir(),"export");
            // If the folder neither exists nor can be made, no file is written and null is
            // returned without an error screen.
            if( path.exists() || path.mkdir() ) {// Make it, if it doesn't exist
                File exportFile = new File(getCacheDir()+"/export", "notes.txt");
                // FileWriter without the append flag replaces any notes.txt left from an earlier
                // export. Try-with-resources closes it so the text is flushed before the file is
                // shared.
                try (FileWriter writer = new FileWriter(exportFile)) {
                    String exportText = buildExportText();
                    writer.append(exportText);
                }
                file = exportFile;
            }
        } catch(IOException e) {
            AppLog.log(e.getMessage()+". "+e);
            showToast(R.string.unable_to_create_file);
            startForResult(ExportCacheIOFileError.class, 41);
        } catch(Exception e) {
            Intent i = new Intent(this, ExportCacheExceptionError.class);
            i.putExtra("message", e.getMessage());
            startActivityForResult(i, 40);
        }
        return file;
    }

    /**
     * Returns a send intent carrying the file as a one-element URI list. When the URI cannot be
     * made, it opens ExportTargetGeneralError and returns null.
     */
    private Intent createShareIntent(File file){
        Intent shareIntent = null;
        try {
            // getUriForFile only succeeds when this authority and the export folder are declared
            // for a FileProvider in the app's configuration. Otherwise it throws and the catch
            // below runs.
            Uri attachment = FileProvider.getUriForFile(this, "com.bratevan.diary.provider", file);
            // Building the share intent
            shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export));
            shareIntent.setType("text/plain");
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(attachment);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } catch(Exception e) {
            Intent i = new Intent(this, ExportTargetGeneralError.class);
            i.putExtra("message", e.getMessage());
            startActivityForResult(i, 45);
            shareIntent = null;
        }
        return shareIntent;
    }

    private void exportDiary(){
        // With no entries, the empty-diary screen is shown and no file is written.
        if(entryCount < 1){
            startForResult(ExportEmptyError.class, 42);
            return;
        }

        File file = createExportFile();// 'notes.txt'
        if(file!=null) shareExportFile(file);
    }

    private void shareExportFile(File file){
        // Building the intent
        Intent shareIntent = createShareIntent(file);
        // A null intent means createShareIntent has already opened its own error screen, and this
        // branch then starts ExportNoTargetError as well. A non-null intent that no installed app
        // can handle also lands in the else branch.
        if(shareIntent!=null && isResolvable(shareIntent)) {
            startActivityForResult(shareIntent, 43);
            logEvent("export_ok");
            Bundle eventBundle = new Bundle();
            analytics.logEvent("export_ok", eventBundle);
        } else {
            startForResult(ExportNoTargetError.class, 44);
            logEvent("export_no_target");
        }
    }
    /**
     * Reads all entries and joins them into one text block. For a row with date D, title T and
     * body B, the block is a "##### DATE: D ##########" line, then T, a dashed rule, B, an empty
     * line, the END line and three more empty lines.
     */
    private String buildExportText(){
        DiaryDatabase db = DiaryDatabase.getInstance(getApplicationContext());
        db.open();
        Cursor cursor = db.queryEntries("", "");
        StringBuilder sb = new StringBuilder();
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Columns are read by position, so the column order returned by queryEntries
                    // decides which value is used as date, title and body.
                    String date = cursor.getString(3);
                    String title = cursor.getString(4);
                    String body = cursor.getString(5);
                    sb.append("##### DATE: "+date+" ##########\n");
                    // A blank or whitespace-only title is left out, so the dashed rule follows the
                    // date line directly.
                    if(title.trim().length()>0){
                        sb.append(title).append("\n");
                    }
                    sb.append("----------------------------------------").append("\n");
                    sb.append(body).append("\n");
                    sb.append("\n");
                    sb.append("##### END #######################").append("\n");
                    sb.append("\n\n\n");
                } while (cursor.moveToNext());
            }
        } finally {
            // Cursor and database are closed even when reading a row throws.
            cursor.close();
            db.close();
        }
        return sb.toString();
    }

    ///////////////////////[ IMPORT ]///////////////////////////////////////////////////////

    private void onFilePickerResult(final ActivityResult result){
        AppLog.log("Res: "+result.toString());
        // A cancelled picker returns a result code other than RESULT_OK, and nothing is imported.
        if(result.getResultCode() != Activity.RESULT_OK){
            AppLog.log("File picker result code is not OK: "+result.getResultCode());
            return;
        }

        if(result.getData() == null){
            AppLog.log("Data is null. No Intent from file picker");
            return;
        }
        final Uri uri = result.getData().getData();
        AppLog.log("Uri: "+uri.toString());
        handleImportUri(uri);

    }

    private void onExportClicked(View v){
        exportDiary();
    }
    private void onImportClicked(View v){
        launchFilePicker();
    } // File picker
    private void handleImportUri(final Uri uri) {
        // CipherDetector reads the content behind the URI to decide which of the two dialogs is
        // needed.
        boolean clearText = CipherDetector.isClearText(getContentResolver(), uri);
        DialogFragment df;
        String tag;
        if(clearText){
            AppLog.log("Clear text!");
            // A dialog already registered under this tag is reused as it is, without the new URI.
            // A new one is built for this URI only when none is found.
            df = ((ClearTextImportDialog)getSupportFragmentManager().findFragmentByTag("ImportClearTextDialogFragment"));
            if(df==null) df = ClearTextImportDialog.newInstance(uri);
            tag = "ImportClearTextDialogFragment";
        } else {
            AppLog.log("Cipher text!");
            df = ((CipherTextImportDialog)getSupportFragmentManager().findFragmentByTag("RequestSecretDialogFragment"));
            if(df==null) df = CipherTextImportDialog.newInstance(uri);
            tag = "RequestSecretDialogFragment";
        }
        df.show(getSupportFragmentManager(), tag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        setToolbarTitle(R.string.export);

        this.entryCount = this.getNoteCount();
        // For example, with 12 entries every "%1%" in the text becomes "12".
        String text = getString(R.string.create_an_extra_copy).replace("%1%", String.valueOf(this.entryCount));
        ((TextView)findViewById(R.id.p1)).setText(text);

        findViewById(R.id.ok).setOnClickListener(this::onExportClicked);
        findViewById(R.id.import_now).setOnClickListener(this::onImportClicked);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            case android.R.id.home: super.onBackPressed(); break;
            case R.id.nav_help: openHelp(true, "Q27"); break;
        }
        // Every item returns true, even one not handled by either case.
        return true;
    }

}
