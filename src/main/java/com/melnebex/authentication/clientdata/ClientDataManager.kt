package com.melnebex.authentication.clientdata

import android.content.Context
import com.melnebex.utils.AppPreferencesUtils

/** Keeps what the customer attaches to its drivers (the contract number), then goes on. */
object ClientDataManager {
    fun checkClientData(context: Context, clientData: Map<String, String>?, onChecked: () -> Unit) {
        clientData?.get("contractNumber")?.let { AppPreferencesUtils.getInstance(context).setContractNumberPref(it) }
        onChecked()
    }
}
