/*
 * Holds one part of a long message, with the part number, the total number of parts and the part's
 * own status. The constructor accepts nulls and checks nothing. The test data numbers parts from
 * 1, so pkNumber runs from 1 to pkTotal.
 */
package com.renrolin.sysif.sms.api.model;

/**
 * One part, pkNumber of pkTotal, of a long message.
 */
public class SubSmsMessage {
	private String batchId, content, destAddr, sourceAddr;

	/**
	 * These are boxed Shorts and may be null, so compare them with equals or intValue, not ==.
	 */
	private Short pkNumber, pkTotal;

	private int statusCode;

	public SubSmsMessage(String batchId, String content, String destAddr,
			Short pkNumber, Short pkTotal, String sourceAddr, int statusCode) {
		this.batchId = batchId;
		this.content = content;
		this.destAddr = destAddr;
		this.pkNumber = pkNumber;
		this.pkTotal = pkTotal;
		this.sourceAddr = sourceAddr;
		this.statusCode = statusCode;
	}

	public String getBatchId() {
		return batchId;
	}

	public String getContent() {
		return content;
	}

	public String getDestAddr() {
		return destAddr;
	}

	public Short getPkNumber() {
		return pkNumber;
	}

	public Short getPkTotal() {
		return pkTotal;
	}

	public String getSourceAddr() {
		return sourceAddr;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
