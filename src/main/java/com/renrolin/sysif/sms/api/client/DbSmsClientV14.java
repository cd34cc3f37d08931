/*
 * Implements the SMS client over a MySQL database. Outgoing messages are inserted into the table
 * sms_api_mt_<apiId>. Replies, delivery reports and their sub-messages are read from sms_api_mo_,
 * sms_api_rpt_ and sms_api_submsg_ tables and deleted in the same transaction, so a committed read
 * does not return those rows again. One Connection with auto-commit off is shared by all methods,
 * and the data methods are synchronized on the instance so their statements and commits don't
 * interleave. init must run first to build the URL and connect.
 */
package com.renrolin.sysif.sms.api.client;

import com.renrolin.sysif.sms.api.model.SmsMessage;
import com.renrolin.sysif.sms.api.model.SmsReport;
import com.renrolin.sysif.sms.api.model.SubSmsMessage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DbSmsClientV14 extends AbstractSmsClient {
	private Connection conn;

	private String host, dbname, url;

	private String apiId;

	/**
	 * super.init must run first because it loads config and username. apiId is the login username
	 * and becomes the table-name suffix.
	 */
	public void init(String configFile) {
		super.init(configFile);
		this.host = config.getProperty("db.host");
		this.dbname = config.getProperty("db.dbname");
		this.url = new StringBuffer("jdbc:mysql://").append(host).append("/").append(
				dbname).append("?useUnicode=true&characterEncoding=utf8").toString();
		apiId = username;
		initConn();
	}

	/**
	 * Opens a connection only when there is none or the current one reports closed; otherwise it
	 * reuses it. Auto-commit is switched off on every call because each operation ends with its
	 * own commit or rollback. Any failure, including a missing driver class, becomes a
	 * RuntimeException carrying the cause's message.
	 */
	public synchronized void initConn() {
		try {
			if (conn == null || conn.isClosed()) {
				if (conn != null)
					conn.close();
				Class.forName("com.mysql.jdbc.Driver");
				conn = DriverManager.getConnection(url, username, password);
			}

			conn.setAutoCommit(false);
		} catch (Exception e) {
			throw new RuntimeException(new StringBuffer("DB接口初始化失败，请联系管理员:")
					.append(e.getMessage()).toString());
		}
	}

	/**
	 * Called by the keep-alive thread. If the trivial query fails it reconnects through initConn;
	 * an error from initConn reaches the thread, which ignores it.
	 */
	public void activeTest() {
		if (conn != null) {
			Statement st = null;
			try {
				st = conn.createStatement();
				st.execute("select 1");
			} catch (Exception e) {
				initConn();
			} finally {
				if (st != null) {
					try {
						st.close();
					} catch (SQLException e) {
						;
					}
				}
			}
		}
	}

	public String[] batchSend(SmsMessage[] message) {
		return batchSend(apiId, message);
	}

	/**
	 * The ids are read back from the messages after send, so generated or replaced batchIds are
	 * returned in input order.
	 */
	public String[] batchSend(String apiId, SmsMessage[] message) {
		initConn();
		this.send(apiId, message);
		String[] batchIdList = new String[message.length];
		for (int i = 0; i < message.length; i++) {
			batchIdList[i] = message[i].getBatchId();
		}
		return batchIdList;
	}

	/**
	 * All messages go into one JDBC batch and one commit. On SQLException the transaction is
	 * rolled back, so none of the rows stay inserted, and the error is rethrown.
	 */
	private synchronized void send(String apiId, SmsMessage[] message) {
		PreparedStatement ps = null;
		try {
			if (conn == null)
				throw new RuntimeException("无法连接短信服务器!");
			String sql = new StringBuffer("INSERT INTO sms_api_mt_").append(apiId)
					.append(
							" (batchId, reqReport, sendTime, sourceAddr, destAddr, content, smsParam) VALUES (?, ?, ?, ?, ?, ?, ?)")
					.toString();

			ps = conn.prepareStatement(sql);
			for (int i = 0; i < message.length; i++) {
				SmsMessage smsMessage = message[i];
				String batchId = smsMessage.getBatchId();

				// A null batchId gets a fresh UUID. A batchId whose length is not 32, e.g. "abc",
				// is replaced by a new UUID with a warning. Either way the message object is
				// updated, which is how send and batchSend report the id.
				if (batchId == null) {
					batchId = generateUUID();
					smsMessage.setBatchId(batchId);
				} else if (batchId.length() != 32) {
					batchId = generateUUID();
					System.out.println(new StringBuffer(
							"警告！请设置batchId 为32的UUID,已经自动将").append(smsMessage.getBatchId())
							.append("替换为").append(batchId).toString());
					smsMessage.setBatchId(batchId);
				}

				ps.setString(1, batchId);
				ps.setBoolean(2, smsMessage.getReqReport());
				ps.setObject(3, smsMessage.getSendTime());
				ps.setString(4, smsMessage.getSourceAddr());
				ps.setString(5, smsMessage.getDestAddr());
				ps.setString(6, smsMessage.getContent());
				ps.setString(7, smsMessage.getSmsParam());
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				;
			}
			throw new RuntimeException("发送短信失败!", e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					;
				}
			}
		}
	}

	public SmsMessage[] getSmsMessage() {
		initConn();
		return getSmsMessage(apiId);
	}

	/**
	 * This overload does not call initConn, so conn must already be open; the no-argument version
	 * opens it first. At most 100 reply rows are read, and each is deleted by batchId in the same
	 * transaction. On SQLException the rollback keeps the rows for the next call.
	 */
	public synchronized SmsMessage[] getSmsMessage(String apiId) {
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		List messageList = new ArrayList();
		try {
			st = conn.createStatement();
			rs = st
					.executeQuery(new StringBuffer(
							"select batchId, sendTime, sourceAddr, destAddr, content, smsParam from sms_api_mo_")
							.append(apiId).append(" limit 100").toString());
			ps = conn.prepareStatement(new StringBuffer("delete from sms_api_mo_")
					.append(apiId).append(" where batchId = ?").toString());
			while (rs.next()) {
				String batchId = rs.getString("batchId");
				// Replies are built with reqReport set to false.
				messageList.add(new SmsMessage(batchId, rs.getString("content"), rs
						.getString("destAddr"), new Boolean(false), rs
						.getTimestamp("sendTime"), rs.getString("smsParam"), rs
						.getString("sourceAddr")));
				ps.setString(1, batchId);
				ps.addBatch();
			}
			// The delete batch is skipped when no rows came back, but commit still runs to end the
			// transaction.
			if (!messageList.isEmpty())
				ps.executeBatch();
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				;
			}
			throw new RuntimeException("获取回复短信失败!", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					;
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
					;
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					;
				}
			}
		}
		SmsMessage[] messageArray = new SmsMessage[messageList.size()];
		for (int i = 0; i < messageArray.length; i++)
			messageArray[i] = (SmsMessage) messageList.get(i);
		return messageArray;
	}

	public SmsReport[] getSmsReports(String batchId, String destAddr) {
		return this.getSmsReports(apiId, batchId, destAddr);
	}

	/**
	 * The filter depends on which arguments are set. With batchId null every report is eligible,
	 * and destAddr is then ignored. With batchId set, destAddr narrows further. Up to 10 rows are
	 * locked with FOR UPDATE, deleted by batchId and destAddr, and committed. Any exception rolls
	 * back and is rethrown.
	 */
	public synchronized SmsReport[] getSmsReports(String apiId, String batchId,
			String destAddr) {
		initConn();
		String queryRptSql, deleteRptSql;
		queryRptSql = new StringBuffer("select `batchId`, `destAddr`,"
				+ " `sourceAddr`, `statusCode`, `statusText`, `receivedTime`"
				+ " from sms_api_rpt_").append(apiId).toString();
		if (batchId != null) {
			queryRptSql = new StringBuffer(queryRptSql)
					.append(" where batchId=? ").toString();
			if (destAddr != null) {
				queryRptSql = new StringBuffer(queryRptSql)
						.append(" and destAddr=? ").toString();
			}
		}
		queryRptSql = new StringBuffer(queryRptSql).append(
				" limit 10 for update").toString();
		deleteRptSql = new StringBuffer("delete from  sms_api_rpt_").append(
				apiId).append(" where  batchId=? and destAddr=? ").toString();

		PreparedStatement queryRptPs = null, deleteRptPs = null;
		ResultSet rptRs = null;

		List rptList = new ArrayList();
		try {
			queryRptPs = conn.prepareStatement(queryRptSql);
			deleteRptPs = conn.prepareStatement(deleteRptSql);

			if (batchId != null) {
				queryRptPs.setString(1, batchId);
				if (destAddr != null) {
					queryRptPs.setString(2, destAddr);
				}
			}
			rptRs = queryRptPs.executeQuery();
			while (rptRs.next()) {
				// The parameters are reused here, so after the loop they hold the last row's
				// values.
				batchId = rptRs.getString("batchId");
				destAddr = rptRs.getString("destAddr");
				// The message field starts null and is filled by loadSubMessage once this
				// transaction has committed.
				rptList.add(new SmsReport(batchId, destAddr, null, rptRs
						.getTimestamp("receivedTime"), rptRs
						.getString("sourceAddr"), rptRs.getInt("statusCode"),
						rptRs.getString("statusText")));
				deleteRptPs.setString(1, batchId);
				deleteRptPs.setString(2, destAddr);
				deleteRptPs.addBatch();
			}

			if (!rptList.isEmpty())
				deleteRptPs.executeBatch();
			conn.commit();
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new RuntimeException("获取状态报告失败!", e);
		} finally {
			if (rptRs != null)
				try {
					rptRs.close();
				} catch (SQLException e) {
					;
				}
			if (queryRptPs != null)
				try {
					queryRptPs.close();
				} catch (SQLException e) {
					;
				}
			if (deleteRptPs != null)
				try {
					deleteRptPs.close();
				} catch (Exception e) {
					;
				}
		}
		// Each report's sub-messages are fetched in a separate transaction after the report rows
		// are already deleted.
		for (int i = 0; i < rptList.size(); i++) {
			this.loadSubMessage(apiId, (SmsReport) rptList.get(i));
		}
		SmsReport[] rptArray = new SmsReport[rptList.size()];
		for (int i = 0; i < rptArray.length; i++) {
			rptArray[i] = (SmsReport) rptList.get(i);
		}
		return rptArray;
	}

	/**
	 * Locks every sub-message row matching the report's batchId and destAddr, then deletes each
	 * one by pkNumber and commits.
	 */
	private void loadSubMessage(String apiId, SmsReport smsReport) {
		initConn();
		String batchId = smsReport.getBatchId();
		String destAddr = smsReport.getDestAddr();
		String querySubMsgSql, deleteSubMsgSql;
		querySubMsgSql = new StringBuffer("select `batchId`, `destAddr`,"
				+ " `sourceAddr`, `content`, `pkTotal`, `pkNumber`, `statusCode`"
				+ " from sms_api_submsg_").append(apiId).toString();
		querySubMsgSql = new StringBuffer(querySubMsgSql).append(
				" where batchId=?  and destAddr=? for update").toString();
		deleteSubMsgSql = new StringBuffer("delete from  sms_api_submsg_").append(
				apiId).append(" where  batchId=? and destAddr=? and pkNumber = ?")
				.toString();

		PreparedStatement querySubMsgPs = null, deleteSubMsgPs = null;
		ResultSet subMsgRs = null;

		List subMsgList = new ArrayList();
		try {
			querySubMsgPs = conn.prepareStatement(querySubMsgSql);
			deleteSubMsgPs = conn.prepareStatement(deleteSubMsgSql);

			querySubMsgPs.setString(1, batchId);
			querySubMsgPs.setString(2, destAddr);
			subMsgRs = querySubMsgPs.executeQuery();
			while (subMsgRs.next()) {
				batchId = subMsgRs.getString("batchId");
				destAddr = subMsgRs.getString("destAddr");
				short pkNumber = subMsgRs.getShort("pkNumber");
				subMsgList.add(new SubSmsMessage(batchId, subMsgRs
						.getString("content"), destAddr, new Short(pkNumber),
						new Short(subMsgRs.getShort("pkTotal")), subMsgRs
								.getString("sourceAddr"), subMsgRs
								.getInt("statusCode")));
				deleteSubMsgPs.setString(1, batchId);
				deleteSubMsgPs.setString(2, destAddr);
				deleteSubMsgPs.setShort(3, pkNumber);
				deleteSubMsgPs.addBatch();
			}

			if (!subMsgList.isEmpty())
				deleteSubMsgPs.executeBatch();
			conn.commit();
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			if (subMsgRs != null)
				try {
					subMsgRs.close();
				} catch (SQLException e) {
					;
				}
			if (querySubMsgPs != null)
				try {
					querySubMsgPs.close();
				} catch (SQLException e) {
					;
				}
			if (deleteSubMsgPs != null)
				try {
					deleteSubMsgPs.close();
				} catch (Exception e) {
					;
				}
		}
		SubSmsMessage[] subMsgArray = new SubSmsMessage[subMsgList.size()];
		for (int i = 0; i < subMsgArray.length; i++) {
			subMsgArray[i] = (SubSmsMessage) subMsgList.get(i);
		}
		smsReport.setMessage(subMsgArray);
	}

	/**
	 * Wraps the message in a one-element array so it takes the batch path. The returned batchId
	 * may be one that send generated or substituted.
	 */
	public String send(SmsMessage message) {
		initConn();
		this.send(apiId, new SmsMessage[] { message });
		return message.getBatchId();
	}

	/**
	 * Stops the keep-alive loop first, then closes the shared connection. Close errors are
	 * ignored.
	 */
	public void shutdown() {
		super.shutdown();
		if (conn != null)
			try {
				conn.close();
			} catch (SQLException e) {
				;
			}

	}
}
