/*
 * A horizontal progress dialog with a fixed message and a maximum of 100, so progress is set as a
 * whole percent.
 */
package updatedialog;

import android.app.ProgressDialog;
import android.content.Context;

/** Shows the download's progress in percent. */
public class DownloadProgressDialog extends ProgressDialog {
    public DownloadProgressDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setMessage("正在下载...");
        setMax(100);
    }
}
