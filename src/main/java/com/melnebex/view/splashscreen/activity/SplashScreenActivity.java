package com.melnebex.view.splashscreen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.melnebex.R;
import com.melnebex.utils.AppPreferencesUtils;
import com.melnebex.view.BaseActivity;
import com.melnebex.view.home.activity.HomeActivity;

/** The app's entry: a logged-in driver goes on to the home screen, others stay here to log in. */
public class SplashScreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!TextUtils.isEmpty(AppPreferencesUtils.getInstance(this).getTokenPref())) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }
        showText(R.string.app_name);
    }
}
