/*
 * Stand-in for the maker's com.aldavio.library.mail.SmtpSslMailer (not served): sends a Message over
 * SMTPS with javax.mail.
 */
package com.aldavio.library.mail;

public class SmtpSslMailer extends SmtpMailer {

	public SmtpSslMailer(SmtpInfo smtpInfo) {
		super(smtpInfo, "smtps");
	}
}
