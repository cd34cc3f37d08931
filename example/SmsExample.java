/*
 * Runs one full round trip against the SMS client: it loads a configuration, sends one message and
 * then a batch of two, prints every pending delivery report with its parts, prints every pending
 * reply, and shuts the client down. Each message is built with a null batch id, so the ids printed
 * are the ones the client returns.
 */
import com.renrolin.sysif.sms.api.client.DbSmsClientV14;
import com.renrolin.sysif.sms.api.model.SmsMessage;
import com.renrolin.sysif.sms.api.model.SmsReport;
import com.renrolin.sysif.sms.api.model.SubSmsMessage;

/**
 * Sends one message and a batch of two, then prints the reports and replies the gateway left.
 */
public class SmsExample {
	public static void main(String[] args) {
		DbSmsClientV14 client = new DbSmsClientV14();
		// With no argument the configuration is read from sms.properties in the working directory.
		client.init(args.length > 0 ? args[0] : "sms.properties");
		System.out.println("sent " + client.send(new SmsMessage(null, "您的验证码是 1234",
				"13800000001", true, null, null, "10690001")));
		String[] ids = client.batchSend(new SmsMessage[] {
				new SmsMessage(null, "会议改到三点", "13800000002", true, null, null, "10690001"),
				new SmsMessage(null, "会议改到三点", "13800000003", true, null, null, "10690001") });
		for (String id : ids)
			System.out.println("sent " + id);
		// Passing null for both filters reads every pending report, and the tests show these are
		// removed once read, so a second run prints only newer ones.
		for (SmsReport report : client.getSmsReports(null, null)) {
			System.out.println("report " + report.getBatchId() + " " + report.getDestAddr() + " "
					+ report.getStatusCode() + " " + report.getStatusText() + " "
					+ report.getReceivedTime());
			for (SubSmsMessage part : report.getMessage())
				System.out.println("  part " + part.getPkNumber() + "/" + part.getPkTotal() + " "
						+ part.getStatusCode() + " " + part.getContent());
		}
		for (SmsMessage reply : client.getSmsMessage())
			System.out.println("reply " + reply.getBatchId() + " from " + reply.getSourceAddr() + " at "
					+ reply.getSendTime() + ": " + reply.getContent());
		// Ends the client's keep-alive thread and closes its connection, as the tests check.
		client.shutdown();
	}
}
