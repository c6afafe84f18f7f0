/*
 * Lazily created singleton whose contactMail stays null until configure runs; configure reads the
 * help address once, so a later change is only seen after another call.
 */
package com.melnebex.config;

import android.content.Context;

import com.melnebex.utils.ContactMailUtils;

/** The address the permission and diagnosis screens offer for help. */
public class DriveKitPermissionsUtilsConfig {
    private static DriveKitPermissionsUtilsConfig instance;
    public String contactMail;

    public static DriveKitPermissionsUtilsConfig getInstance() {
        if (instance == null) {
            instance = new DriveKitPermissionsUtilsConfig();
        }
        return instance;
    }

    public void configure(Context context) {
        contactMail = ContactMailUtils.getHelpMail(context);
    }
}
