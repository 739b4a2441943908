/*
 * Holds mail settings passed once to the constructor and read through getters. Its fields and
 * constructor match StartupData.EmailConfig, but the two are separate types and neither can be
 * used in place of the other.
 */
package com.aldavio.pluggin.startup.data;

import com.aldavio.library.mail.SmtpInfo;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

public class EmailConfig implements Serializable {
    private SmtpInfo smtpInfo;
    private String fromaddress;
    /**
     * The array is kept and returned as passed, so later changes to it by the caller are visible
     * here.
     */
    private String[] recipients;
    private String subject;
    private boolean sendMail;
    private boolean sendAttachment;
    private boolean useSSL;
    private String clientName;
    private String emailDatePattern;
    private String attachmentFileName;


    public EmailConfig(SmtpInfo smtpInfo, String fromaddress, String[] recipients, String subject,
                       boolean sendMail, boolean sendAttachment, boolean useSSL, String clientName,
                       String emailDatePattern, String attachmentFileName) {
        this.smtpInfo = smtpInfo;
        this.fromaddress = fromaddress;
        this.recipients = recipients;
        this.subject = subject;
        this.sendMail = sendMail;
        this.sendAttachment = sendAttachment;
        this.useSSL = useSSL;
        this.clientName = clientName;
        this.emailDatePattern = emailDatePattern;
        this.attachmentFileName = attachmentFileName;
    }

    public SmtpInfo getSmtpInfo() {
        return smtpInfo;
    }

    public String getFromaddress() {
        return fromaddress;
    }

    public String[] getRecipients() {
        return recipients;
    }

    public String getSubject() {
        return subject;
    }

    public boolean isSendMail() {
        return sendMail;
    }

    public boolean isSendAttachment() {
        return sendAttachment;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public String getClientName() {
        return clientName;
    }

    public String getEmailDatePattern() {
        return emailDatePattern;
    }

    public String getAttachmentFileName() {
        return attachmentFileName;
    }


    /**
     * The default style prints the class name, an identity hash and every field as name=value,
     * with the recipients array shown by its elements.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString( this );
    }
}
