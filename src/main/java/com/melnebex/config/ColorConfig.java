/*
 * Reads both colour resources once, through the Application context, into final fields, so an
 * existing instance does not pick up later resource or configuration changes.
 */
package com.melnebex.config;

import android.app.Application;

import androidx.core.content.ContextCompat;

import com.melnebex.R;

/** The app's colours, handed to the DriveKit screens. */
public class ColorConfig {
    public final int primaryColor;
    public final int secondaryColor;

    public ColorConfig(Application application) {
        primaryColor = ContextCompat.getColor(application, R.color.primary_color);
        secondaryColor = ContextCompat.getColor(application, R.color.secondary_color);
    }
}
