/*
 * Stand-in for the maker's com.aldavio.library.mail.Mailer (not served).
 */
package com.aldavio.library.mail;

public interface Mailer {

	void mail(Message message) throws Exception;
}
