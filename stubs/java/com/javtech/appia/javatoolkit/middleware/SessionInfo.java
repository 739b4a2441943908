/*
 * Stand-in for the Appia middleware client's SessionInfo (not served): the state of one FIX session.
 */
package com.javtech.appia.javatoolkit.middleware;

public class SessionInfo {

	private String description;
	private String localFirmID;
	private String remoteFirmID;
	private int inMsgSeqNum;
	private int outMsgSeqNum;
	private int connectState;

	public SessionInfo(String description, String localFirmID, String remoteFirmID, int inMsgSeqNum, int outMsgSeqNum,
			int connectState) {
		this.description = description;
		this.localFirmID = localFirmID;
		this.remoteFirmID = remoteFirmID;
		this.inMsgSeqNum = inMsgSeqNum;
		this.outMsgSeqNum = outMsgSeqNum;
		this.connectState = connectState;
	}

	public String getDescription() {
		return description;
	}

	public String getLocalFirmID() {
		return localFirmID;
	}

	public String getRemoteFirmID() {
		return remoteFirmID;
	}

	public int getInMsgSeqNum() {
		return inMsgSeqNum;
	}

	public int getOutMsgSeqNum() {
		return outMsgSeqNum;
	}

	public int getConnectState() {
		return connectState;
	}
}
