/*
 * Screen that, once the base onCreate has run, fills itself with the home title string through
 * showText.
 */
package com.melnebex.view.home.activity;

import android.os.Bundle;

import com.melnebex.R;
import com.melnebex.view.BaseActivity;

/** The screen a logged-in driver lands on. */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showText(R.string.home_title);
    }
}
