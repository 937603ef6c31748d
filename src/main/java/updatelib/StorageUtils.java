/*
 * Gives the app's own external Downloads folder; Android returns null there when shared storage is
 * unavailable.
 */
package updatelib;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {
    /** The folder the downloaded APK is saved in. */
    public static File getDownloadDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }
}
