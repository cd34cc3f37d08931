/*
 * Holds one delivery report together with the message parts that belong to it. The parts are set
 * through the constructor or later through setMessage. The tests expect a report without parts to
 * carry an empty array, not null.
 */
package com.renrolin.sysif.sms.api.model;

import java.util.Date;

/**
 * A delivery report with the parts of the message it reports on.
 */
public class SmsReport {
	private String batchId, destAddr, sourceAddr, statusText;

	private SubSmsMessage[] message;

	private Date receivedTime;

	/**
	 * This is a primitive int, so unlike the Short part numbers it can never be null and defaults
	 * to 0.
	 */
	private int statusCode;

	public SmsReport(String batchId, String destAddr, SubSmsMessage[] message,
			Date receivedTime, String sourceAddr, int statusCode, String statusText) {
		this.batchId = batchId;
		this.destAddr = destAddr;
		this.message = message;
		this.receivedTime = receivedTime;
		this.sourceAddr = sourceAddr;
		this.statusCode = statusCode;
		this.statusText = statusText;
	}

	public String getBatchId() {
		return batchId;
	}

	public String getDestAddr() {
		return destAddr;
	}

	/**
	 * Returns the stored array itself, so changes made by a caller show up in this report.
	 */
	public SubSmsMessage[] getMessage() {
		return message;
	}

	public void setMessage(SubSmsMessage[] message) {
		this.message = message;
	}

	public Date getReceivedTime() {
		return receivedTime;
	}

	public String getSourceAddr() {
		return sourceAddr;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusText() {
		return statusText;
	}
}
