/*
 * Shared base Activity with two helpers. One builds an intent that opens the store page for this
 * build's application id. The other lets subclasses fill the screen with a single TextView holding
 * a string resource.
 */
package com.melnebex.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.melnebex.BuildConfig;

public class BaseActivity extends Activity {

    /** Opens the app's page in the store, to update it. */
    public static Intent buildPlayStoreIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID));
    }

    protected void showText(int text) {
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
