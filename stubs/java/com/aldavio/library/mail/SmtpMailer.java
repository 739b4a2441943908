/*
 * Stand-in for the maker's com.aldavio.library.mail.SmtpMailer (not served): sends a Message over
 * SMTP with javax.mail. The session also takes the mail.* system properties.
 */
package com.aldavio.library.mail;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SmtpMailer implements Mailer {

	private SmtpInfo smtpInfo;
	private String protocol;

	public SmtpMailer(SmtpInfo smtpInfo) {
		this(smtpInfo, "smtp");
	}

	protected SmtpMailer(SmtpInfo smtpInfo, String protocol) {
		this.smtpInfo = smtpInfo;
		this.protocol = protocol;
	}

	public void mail(Message message) throws Exception {
		boolean auth = smtpInfo.getUser() != null && smtpInfo.getUser().length() > 0;
		Properties props = new Properties();
		for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
			if (entry.getKey().toString().startsWith("mail.")) {
				props.put(entry.getKey(), entry.getValue());
			}
		}
		props.put("mail.transport.protocol", protocol);
		props.put("mail." + protocol + ".host", smtpInfo.getHost());
		props.put("mail." + protocol + ".port", String.valueOf(smtpInfo.getPort()));
		props.put("mail." + protocol + ".auth", String.valueOf(auth));
		Session session = Session.getInstance(props);

		MimeMessage mime = new MimeMessage(session);
		mime.setFrom(new InternetAddress(message.getFrom()));
		for (String recipient : message.getRecipients()) {
			mime.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(recipient.trim()));
		}
		mime.setSubject(message.getSubject());
		Multipart parts = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(message.getBody() == null ? "" : message.getBody());
		parts.addBodyPart(text);
		if (message.getAttachments() != null) {
			for (File attachment : message.getAttachments()) {
				MimeBodyPart filePart = new MimeBodyPart();
				filePart.attachFile(attachment);
				parts.addBodyPart(filePart);
			}
		}
		mime.setContent(parts);

		Transport transport = session.getTransport(protocol);
		try {
			if (auth) {
				transport.connect(smtpInfo.getHost(), smtpInfo.getPort(), smtpInfo.getUser(), smtpInfo.getPassword());
			} else {
				transport.connect();
			}
			mime.saveChanges();
			transport.sendMessage(mime, mime.getAllRecipients());
		} finally {
			transport.close();
		}
	}
}
