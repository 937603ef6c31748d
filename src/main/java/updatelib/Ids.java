/*
 * Re-exports the library's R.id values for the update dialog's views as plain constants, which the
 * tests use to find the title, version and button views.
 */
package updatelib;

import com.cyvilio.version_update_lib.R;

/** The ids of the update dialog's views. */
public class Ids {
    public static final int title = R.id.title;
    public static final int versionName = R.id.version_name;
    public static final int versionDesc = R.id.version_desc;
    public static final int updateButton = R.id.update_button;
    public static final int cancelButton = R.id.cancel_button;
}
