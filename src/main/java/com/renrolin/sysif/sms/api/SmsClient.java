package com.renrolin.sysif.sms.api;

import com.renrolin.sysif.sms.api.model.SmsMessage;
import com.renrolin.sysif.sms.api.model.SmsReport;

/**
 * 定义短信接口通用方法
 *
 */
public interface SmsClient {
	/**
	 * 初始化链接
	 * 
	 * @param configFilePath
	 */
	void init(String configFilePath);

	/**
	 * 提交一条短信信息
	 * 
	 * @param message
	 * @return message/batchId
	 */
	String send(SmsMessage message);

	/**
	 * 批量提交短信信息
	 * 
	 * @param message
	 * @return message/batchId
	 */
	String[] batchSend(SmsMessage[] message);

	/**
	 * 获取状态报告
	 * 
	 */
	SmsReport[] getSmsReports(String batchId, String destAddr);

	/**
	 * 获取回复短信
	 * 
	 */
	SmsMessage[] getSmsMessage();

	/**
	 * 作链接测试，保持活动
	 */
	void activeTest();

	/**
	 * 断开链接
	 */
	public void shutdown();
}
