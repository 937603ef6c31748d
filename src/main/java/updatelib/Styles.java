/*
 * Exposes the update dialog's style resource id as a constant outside R.
 */
package updatelib;

import com.cyvilio.version_update_lib.R;

/** The update dialog's style. */
public class Styles {
    public static final int updateDialog = R.style.UpdateDialog;
}
