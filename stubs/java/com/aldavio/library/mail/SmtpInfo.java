/*
 * Stand-in for the maker's com.aldavio.library.mail.SmtpInfo (not served): where and as whom mail is
 * sent.
 */
package com.aldavio.library.mail;

import java.io.Serializable;

public class SmtpInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String host;
	private int port;
	private String user;
	private String password;

	public SmtpInfo(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String toString() {
		return host + ":" + port + (user == null ? "" : ", user " + user);
	}
}
