/*
 * Holds an up-to-date flag and a content string, exposed only through getters and assigned nowhere
 * here.
 */
package com.melnebex.authentication.cgu;

public class CguResponse {
    private boolean uptodate;
    private String content;

    public boolean isUptodate() {
        return uptodate;
    }

    public String getContent() {
        return content;
    }
}
