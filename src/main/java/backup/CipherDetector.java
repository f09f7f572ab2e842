package backup;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells an export file in clear text from an encrypted one by its content: clear text has no
 * control bytes other than tab, line feed and carriage return.
 */
public final class CipherDetector {

    private CipherDetector() {
    }

    public static boolean isClearText(ContentResolver resolver, Uri uri) {
        byte[] content = read(resolver, uri);
        for (byte b : content) {
            if (b >= 0 && b < 0x20 && b != '\t' && b != '\n' && b != '\r') {
                return false;
            }
        }
        return true;
    }

    /** The whole file, or no bytes when it cannot be read. */
    static byte[] read(ContentResolver resolver, Uri uri) {
        try (InputStream in = resolver.openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException | SecurityException e) {
            return new byte[0];
        }
    }
}
