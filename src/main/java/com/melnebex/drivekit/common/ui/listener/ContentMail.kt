/*
 * Supplies the recipients, blind copies, subject and body of a mail, plus a flag for overriding
 * the body content.
 */
package com.melnebex.drivekit.common.ui.listener

interface ContentMail {
    fun overrideMailBodyContent(): Boolean
    fun getRecipients(): List<String>
    fun getBccRecipients(): List<String>
    fun getSubject(): String
    fun getMailBody(): String
}
