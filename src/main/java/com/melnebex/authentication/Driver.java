package com.melnebex.authentication;

/** The driver's credentials, sent as the body of sign-up and team login. */
public class Driver {
    private final String username;
    private final String password;
    private String companyId;

    public Driver(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }
}
