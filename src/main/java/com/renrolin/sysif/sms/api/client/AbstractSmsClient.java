/*
 * Loads a properties file into the shared config, reads username and password from it, and starts
 * a background thread that calls the subclass's activeTest about once a minute. The loop runs
 * until shutdown clears isRun and interrupts the thread. Subclasses call super.init before reading
 * their own config keys.
 */
package com.renrolin.sysif.sms.api.client;

import com.renrolin.sysif.sms.api.SmsClient;

import java.io.File;
import java.util.UUID;

public abstract class AbstractSmsClient implements SmsClient {
	protected java.util.Properties config = new java.util.Properties();

	protected String username, password;

	protected boolean isRun;

	protected ActiveTestThread testThread;

	public void init(String configFilePath) {
		try {
			File f = new File(configFilePath);
			System.out.println(new StringBuffer("配置文件路径：").append(f.getAbsolutePath()));
			try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
				config.load(in);
			}
			username = config.getProperty("username");
			password = config.getProperty("password");
			this.testThread = new ActiveTestThread(this);
			this.isRun = true;
			this.testThread.start();
		} catch (Exception e) {
			throw new RuntimeException("初始化失败,请检查配置文件！");
		}
	}

	static class ActiveTestThread extends Thread {
		final AbstractSmsClient client;

		ActiveTestThread(AbstractSmsClient client) {
			this.client = client;
		}

		public void run() {
			while (client.isRun && !this.isInterrupted()) {
				try {
					// The sleep comes before the call, so the first keep-alive runs a minute after
					// init. An interrupt from shutdown wakes the sleep, the exception is
					// swallowed, and the loop test then sees isRun false and ends.
					Thread.sleep(60000L);
					client.activeTest();
				} catch (Exception e) {
					;
				}
			}
		}
	}

	/**
	 * Gives 32 hex characters, the length DbSmsClientV14.send requires of a batchId.
	 */
	public static String generateUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public void shutdown() {
		this.isRun = false;
		this.testThread.interrupt();
	}
}
