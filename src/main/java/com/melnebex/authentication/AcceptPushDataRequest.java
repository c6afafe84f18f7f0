/*
 * Holds a single boolean flag, written only through its setter and never read back in this class.
 */
package com.melnebex.authentication;

public class AcceptPushDataRequest {
    private boolean acceptPushData;

    public void setAcceptPushData(boolean acceptPushData) {
        this.acceptPushData = acceptPushData;
    }
}
