/*
 * Exposes the update dialog's layout resource id as a constant outside R.
 */
package updatelib;

import com.cyvilio.version_update_lib.R;

/** The update dialog's layout. */
public class Layouts {
    public static final int updateDialog = R.layout.update_dialog;
}
