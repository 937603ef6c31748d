/*
 * Holds the offered release's APK path, route, version name and description; with only getters,
 * something outside this code fills the fields, and being Serializable lets it travel as an Intent
 * extra.
 */
package com.cyvilio.version_update_lib.bean;

import java.io.Serializable;

/** The update server's answer: the offered APK and its version. */
public class ApkInfoBean implements Serializable {
    private String apkPath;
    private String apkRoute;
    private String versionName;
    private String versionDesc;

    public String getApkPath() {
        return apkPath;
    }

    public String getApkRoute() {
        return apkRoute;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionDesc() {
        return versionDesc;
    }
}
