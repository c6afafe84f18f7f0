package com.melnebex.utils;

/** A field of the account screen and whether the driver may edit it. */
public class AccountField {
    public enum AccountFieldType {
        FIRSTNAME, LASTNAME, EMAIL, TEAM, PSEUDO, PASSWORD
    }

    public final AccountFieldType type;
    public final boolean editable;

    public AccountField(AccountFieldType type, boolean editable) {
        this.type = type;
        this.editable = editable;
    }
}
