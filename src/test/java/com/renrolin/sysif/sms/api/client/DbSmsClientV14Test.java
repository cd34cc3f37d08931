/*
 * Integration tests for the client, run against the MySQL database named in sms.properties. Before
 * each test, setUp empties the four tables for the login (sms_api_<table>_<username>) and then
 * starts a fresh client, so the client begins with nothing pending. Tests act as the gateway by
 * writing rows directly over their own JDBC connection. They then call the client and check both
 * the objects it returns and the rows left behind. The update, query and prepare helpers bind
 * their arguments in order to the ? placeholders.
 */
package com.renrolin.sysif.sms.api.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrolin.sysif.sms.api.model.SmsMessage;
import com.renrolin.sysif.sms.api.model.SmsReport;
import com.renrolin.sysif.sms.api.model.SubSmsMessage;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs against the database of sms.properties, with sms_api.sql loaded.
 */
public class DbSmsClientV14Test {
	/**
	 * Both ids are 32 characters long, which is the length send keeps unchanged.
	 */
	private static final String ID_A = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", ID_B = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb";

	/**
	 * Serves both as the value written and as the value expected back, so the stored time must
	 * round-trip to the second.
	 */
	private static final Timestamp TIME = Timestamp.valueOf("2026-12-01 08:30:00");

	private DbSmsClientV14 client;

	private Connection db;

	private String apiId;

	@Before
	public void setUp() throws Exception {
		Properties config = new Properties();
		// The path is relative, so the tests must run from the folder that holds sms.properties.
		config.load(new FileInputStream("sms.properties"));
		// The login name is also the database user and the suffix of every table name.
		apiId = config.getProperty("username");
		// The unicode and utf8 URL options let the Chinese content round-trip without change.
		db = DriverManager.getConnection("jdbc:mysql://" + config.getProperty("db.host") + "/"
				+ config.getProperty("db.dbname") + "?useUnicode=true&characterEncoding=utf8", apiId,
				config.getProperty("password"));
		// Table names are joined into the SQL as text because JDBC placeholders cannot bind
		// identifiers.
		for (String table : new String[] { "mt", "mo", "rpt", "submsg" })
			update("delete from sms_api_" + table + "_" + apiId);
		client = new DbSmsClientV14();
		client.init("sms.properties");
	}

	@After
	public void tearDown() throws Exception {
		client.shutdown();
		db.close();
	}

	@Test
	public void sendStoresEveryFieldUnderANewBatchId() throws Exception {
		SmsMessage message = new SmsMessage(null, "你好，验证码 1234", "13800000001", true, TIME,
				"p=1", "10690001");
		String batchId = client.send(message);
		assertEquals(32, batchId.length());
		// send writes the id into the message it was given as well as returning it.
		assertEquals(batchId, message.getBatchId());
		List<Object[]> rows = query("select batchId, reqReport, sendTime, sourceAddr, destAddr,"
				+ " content, smsParam from sms_api_mt_" + apiId);
		assertEquals(1, rows.size());
		assertArrayEquals(new Object[] { batchId, true, TIME, "10690001", "13800000001",
				"你好，验证码 1234", "p=1" }, rows.get(0));
	}

	@Test
	public void sendReplacesABatchIdOnlyWhenItIsNot32Long() throws Exception {
		assertEquals(ID_A, client.send(message(ID_A, "13800000001")));
		// "short" is 5 characters, so it is replaced; the query below finds both rows only if the
		// stored id is the 32-character replacement.
		String replaced = client.send(message("short", "13800000002"));
		assertEquals(32, replaced.length());
		assertEquals(2, query("select batchId from sms_api_mt_" + apiId + " where batchId in (?, ?)",
				ID_A, replaced).size());
	}

	@Test
	public void batchSendStoresAllAndReturnsTheIdsInOrder() throws Exception {
		SmsMessage[] messages = { message(null, "13800000001"), message(ID_A, "13800000002"),
				message(null, "13800000003") };
		String[] ids = client.batchSend(messages);
		assertEquals(3, ids.length);
		// A caller's 32-character id keeps its position among the generated ones.
		assertEquals(ID_A, ids[1]);
		for (int i = 0; i < ids.length; i++) {
			assertEquals(messages[i].getBatchId(), ids[i]);
			assertEquals(messages[i].getDestAddr(), query("select destAddr from sms_api_mt_" + apiId
					+ " where batchId = ?", ids[i]).get(0)[0]);
		}
	}

	@Test
	public void getSmsReportsAttachesThePartsAndDeletesWhatItRead() throws Exception {
		report(ID_A, "13800000001");
		part(ID_A, "13800000001", 1, "第一部分");
		part(ID_A, "13800000001", 2, "第二部分");
		report(ID_B, "13800000002");
		SmsReport[] reports = client.getSmsReports(null, null);
		assertEquals(2, reports.length);
		// The order of the reports is not assumed, so each is picked out by its batch id.
		SmsReport withParts = reports[0].getBatchId().equals(ID_A) ? reports[0] : reports[1];
		SmsReport withoutParts = reports[0] == withParts ? reports[1] : reports[0];
		assertEquals("13800000001", withParts.getDestAddr());
		assertEquals("10690001", withParts.getSourceAddr());
		assertEquals(0, withParts.getStatusCode());
		assertEquals("DELIVRD", withParts.getStatusText());
		assertEquals(TIME, withParts.getReceivedTime());
		SubSmsMessage[] parts = withParts.getMessage();
		assertEquals(2, parts.length);
		for (SubSmsMessage part : parts) {
			assertEquals(ID_A, part.getBatchId());
			assertEquals(Short.valueOf((short) 2), part.getPkTotal());
			assertEquals(part.getPkNumber().intValue() == 1 ? "第一部分" : "第二部分", part.getContent());
		}
		assertEquals(ID_B, withoutParts.getBatchId());
		// A report with no part rows gets an empty array, not null.
		assertEquals(0, withoutParts.getMessage().length);
		// Reading consumes the data: both report rows and all part rows must be gone.
		assertEquals(0, count("rpt") + count("submsg"));
		assertEquals(0, client.getSmsReports(null, null).length);
	}

	@Test
	public void getSmsReportsWithBatchIdAndDestAddrTakesOnlyTheMatchingReport() throws Exception {
		report(ID_A, "13800000001");
		report(ID_A, "13800000002");
		report(ID_B, "13800000001");
		// Both filters must match, so of the three rows only the (ID_A, second number) row is
		// returned; the count of 2 shows the other rows were left untouched.
		SmsReport[] reports = client.getSmsReports(ID_A, "13800000002");
		assertEquals(1, reports.length);
		assertEquals(ID_A, reports[0].getBatchId());
		assertEquals("13800000002", reports[0].getDestAddr());
		assertEquals(2, count("rpt"));
	}

	@Test
	public void getSmsMessageReturnsEachReplyOnce() throws Exception {
		update("insert into sms_api_mo_" + apiId + " (batchId, sendTime, sourceAddr, destAddr,"
				+ " content, smsParam) values (?, ?, ?, ?, ?, ?)", ID_A, TIME, "13800000001",
				"10690001", "收到，谢谢", "p=2");
		SmsMessage[] replies = client.getSmsMessage();
		assertEquals(1, replies.length);
		SmsMessage reply = replies[0];
		assertArrayEquals(new Object[] { ID_A, TIME, "13800000001", "10690001", "收到，谢谢", "p=2" },
				new Object[] { reply.getBatchId(), reply.getSendTime(), reply.getSourceAddr(),
						reply.getDestAddr(), reply.getContent(), reply.getSmsParam() });
		// A reply is deleted once it is read, so a second call returns none.
		assertEquals(0, client.getSmsMessage().length);
	}

	@Test
	public void activeTestReconnectsAfterTheServerDropsTheConnection() throws Exception {
		// Assumes the client holds exactly one connection, which the helper lists apart from this
		// test's own.
		long killed = clientConnectionIds().get(0);
		update("kill ?", killed);
		// activeTest is expected to notice the dropped link and open a new one, so the single id
		// must change.
		client.activeTest();
		List<Long> ids = clientConnectionIds();
		assertEquals(1, ids.size());
		assertNotEquals(killed, (long) ids.get(0));
		// Proves that the new connection can actually write.
		client.send(message(null, "13800000001"));
		assertEquals(1, count("mt"));
	}

	@Test
	public void initWithAMissingConfigFileFails() {
		try {
			new DbSmsClientV14().init("no-such-file.properties");
			fail();
		} catch (RuntimeException e) {
			// The exact message text is compared, so changing the client's wording breaks this
			// test.
			assertEquals("初始化失败,请检查配置文件！", e.getMessage());
		}
	}

	@Test
	public void shutdownEndsTheKeepAliveThreadAndClosesTheConnection() throws Exception {
		assertEquals(1, clientConnectionIds().size());
		client.shutdown();
		// Reads testThread directly, which works because the test is in the client's package; join
		// waits at most 5 seconds.
		client.testThread.join(5000);
		assertFalse(client.testThread.isAlive());
		// Polls up to 50 × 100 ms = 5 s, because the server may still list a closed connection for
		// a short while.
		for (int i = 0; i < 50 && !clientConnectionIds().isEmpty(); i++)
			Thread.sleep(100);
		assertTrue(clientConnectionIds().isEmpty());
	}

	private static SmsMessage message(String batchId, String destAddr) {
		// No report is requested and no send time is set, so these rows only test addressing and
		// ids.
		return new SmsMessage(batchId, "测试", destAddr, false, null, null, "10690001");
	}

	/**
	 * Every report row gets status 0, text DELIVRD and TIME, which are the values the report test
	 * expects.
	 */
	private void report(String batchId, String destAddr) throws Exception {
		update("insert into sms_api_rpt_" + apiId + " (batchId, destAddr, sourceAddr, statusCode,"
				+ " statusText, receivedTime) values (?, ?, ?, ?, ?, ?)", batchId, destAddr, "10690001",
				0, "DELIVRD", TIME);
	}

	/**
	 * pkTotal is fixed at 2, which fits the two-part test.
	 */
	private void part(String batchId, String destAddr, int pkNumber, String content) throws Exception {
		update("insert into sms_api_submsg_" + apiId + " (batchId, destAddr, sourceAddr, content,"
				+ " pkTotal, pkNumber, statusCode) values (?, ?, ?, ?, ?, ?, ?)", batchId, destAddr,
				"10690001", content, 2, pkNumber, 0);
	}

	/** Ids of the connections of the login other than this test's own. */
	private List<Long> clientConnectionIds() throws Exception {
		List<Long> ids = new ArrayList<Long>();
		// Leaves out this test's own connection and those already marked Killed, so a killed
		// connection still being torn down is not counted.
		for (Object[] row : query("select id from information_schema.processlist"
				+ " where user = ? and id <> connection_id() and command <> 'Killed'", apiId))
			ids.add(((Number) row[0]).longValue());
		return ids;
	}

	private int count(String table) throws Exception {
		// count(*) comes back as a driver-chosen numeric type, so it is read through Number.
		return ((Number) query("select count(*) from sms_api_" + table + "_" + apiId).get(0)[0])
				.intValue();
	}

	private void update(String sql, Object... params) throws Exception {
		prepare(sql, params).executeUpdate();
	}

	private List<Object[]> query(String sql, Object... params) throws Exception {
		ResultSet rs = prepare(sql, params).executeQuery();
		List<Object[]> rows = new ArrayList<Object[]>();
		while (rs.next()) {
			// The column count is taken from each row's metadata, so any select works with this
			// helper.
			Object[] row = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = rs.getObject(i + 1);
			rows.add(row);
		}
		return rows;
	}

	private PreparedStatement prepare(String sql, Object... params) throws Exception {
		PreparedStatement ps = db.prepareStatement(sql);
		// JDBC parameters are numbered from 1, hence i + 1.
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		return ps;
	}
}
