/*
 * Stand-in for the maker's com.aldavio.library.mail.Message (not served): one mail to send.
 */
package com.aldavio.library.mail;

import java.io.File;
import java.util.Arrays;

public class Message {

	private String from;
	private String[] recipients;
	private String subject;
	private String body;
	private File[] attachments;

	public Message(String from, String[] recipients, String subject, String body, File[] attachments) {
		this.from = from;
		this.recipients = recipients;
		this.subject = subject;
		this.body = body;
		this.attachments = attachments;
	}

	public String getFrom() {
		return from;
	}

	public String[] getRecipients() {
		return recipients;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public File[] getAttachments() {
		return attachments;
	}

	public String toString() {
		return "Mail from " + from + " to " + Arrays.toString(recipients) + ", subject : " + subject
				+ ", attachments : " + Arrays.toString(attachments);
	}
}
