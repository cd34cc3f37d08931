/*
 * Holds one message, either to be sent or read back as a reply. All fields come from the
 * constructor, which checks nothing and accepts nulls. Only batchId can change afterwards, because
 * send writes the id it assigns back into the message.
 */
package com.renrolin.sysif.sms.api.model;

import java.util.Date;

/**
 * A message to send, or a reply read back from the gateway.
 */
public class SmsMessage {
	private String batchId, content, destAddr, smsParam, sourceAddr;

	private Boolean reqReport;

	private Date sendTime;

	/**
	 * The parameters are in alphabetical order, not field order, so the three String arguments
	 * after content are easy to swap by mistake.
	 */
	public SmsMessage(String batchId, String content, String destAddr,
			Boolean reqReport, Date sendTime, String smsParam, String sourceAddr) {
		this.batchId = batchId;
		this.content = content;
		this.destAddr = destAddr;
		this.reqReport = reqReport;
		this.sendTime = sendTime;
		this.smsParam = smsParam;
		this.sourceAddr = sourceAddr;
	}

	public String getBatchId() {
		return batchId;
	}

	/**
	 * The client stores the batch id it used here, so after send or batchSend the id can be read
	 * back from the message itself.
	 */
	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getContent() {
		return content;
	}

	public String getDestAddr() {
		return destAddr;
	}

	public Boolean getReqReport() {
		return reqReport;
	}

	public Date getSendTime() {
		return sendTime;
	}

	public String getSmsParam() {
		return smsParam;
	}

	public String getSourceAddr() {
		return sourceAddr;
	}
}
