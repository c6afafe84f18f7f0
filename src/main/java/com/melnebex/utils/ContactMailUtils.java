/*
 * Reads the support mail address from the app's string resources.
 */
package com.melnebex.utils;

import android.content.Context;

import com.melnebex.R;

public class ContactMailUtils {

    public static String getHelpMail(Context context) {
        return context.getString(R.string.help_email);
    }
}
