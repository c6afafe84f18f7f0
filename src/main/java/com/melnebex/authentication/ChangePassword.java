/*
 * Immutable pair of old and new password strings, fixed at construction; nulls are not rejected
 * and no getters expose them.
 */
package com.melnebex.authentication;

public class ChangePassword {
    private final String oldPassword;
    private final String newPassword;

    public ChangePassword(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }
}
