/*
 * Decrypts an encrypted export and hands its text to ClearTextImportDialog's parser and
 * confirmation dialog. newInstance stores the file's Uri under "uri" in the arguments.
 * onCreateDialog reads the Uri back and shows a password field, and the positive button runs
 * importWith with the typed secret. importWith reads the whole file through CipherDetector.read,
 * so an unreadable file arrives as zero bytes and fails the same way a bad decryption does.
 */
package backup;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bratevan.diary.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Asks for the secret of an encrypted export file (a 16-byte IV, then the export text in
 * AES/CBC/PKCS5Padding under the SHA-256 of the secret), decrypts it and imports it as clear text.
 */
public class CipherTextImportDialog extends DialogFragment {

    public static CipherTextImportDialog newInstance(Uri uri) {
        CipherTextImportDialog dialog = new CipherTextImportDialog();
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Uri uri = requireArguments().getParcelable("uri");
        EditText secret = new EditText(requireContext());
        secret.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.import_notes)
                .setMessage(R.string.enter_the_secret)
                .setView(secret)
                .setPositiveButton(R.string.import_now, (d, w) -> importWith(uri, secret.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void importWith(Uri uri, String secret) {
        byte[] content = CipherDetector.read(requireContext().getContentResolver(), uri);
        try {
            // The AES key is the 32-byte SHA-256 of the secret's UTF-8 bytes, so a secret of any
            // length gives a 256-bit key.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV; Arrays.copyOf pads with zero bytes when the file is
            // shorter than that.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Arrays.copyOf(content, 16)));
            // Only the bytes after the IV are decrypted; with fewer than 16 bytes the length is
            // negative and doFinal throws, which is caught below.
            byte[] text = cipher.doFinal(content, 16, content.length - 16);
            ClearTextImportDialog.confirmDialog(requireContext(),
                    ClearTextImportDialog.parse(new String(text, StandardCharsets.UTF_8))).show();
        } catch (Exception e) {
            // Any exception from hashing, decryption or parsing lands here, before anything has
            // been inserted.
            Toast.makeText(requireContext(), R.string.import_failed, Toast.LENGTH_LONG).show();
        }
    }
}
