package com.melnebex.config;

import android.graphics.Typeface;

/** The app's font, handed to the DriveKit screens. */
public class FontConfig {
    public final Typeface primaryFont = Typeface.SANS_SERIF;
}
