package com.melnebex.utils;

import android.content.Context;

import com.melnebex.R;
import com.melnebex.drivekit.driverdata.utils.names.UserInfoManager;

public class MailFormatterUtils {

    /** The beacon-help mail body of the insurer's flavour: the driver and the contract. */
    public static String buildSofaMaifBody(Context context) {
        return context.getString(R.string.sofa_maif_mail_body, UserInfoManager.getFirstname(), UserInfoManager.getLastname(),
                AppPreferencesUtils.getInstance(context).getContractNumberPref());
    }
}
