-- Database, login and tables of sms.properties (apiId smsapi). Safe to load again.
CREATE DATABASE IF NOT EXISTS sms_api DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'smsapi'@'%' IDENTIFIED BY 'smsapi';
GRANT ALL PRIVILEGES ON sms_api.* TO 'smsapi'@'%';
USE sms_api;

-- Outgoing messages, read by the gateway.
CREATE TABLE IF NOT EXISTS sms_api_mt_smsapi (
	batchId CHAR(32) NOT NULL PRIMARY KEY,
	reqReport BOOLEAN NOT NULL,
	sendTime DATETIME NULL,
	sourceAddr VARCHAR(32),
	destAddr VARCHAR(32),
	content TEXT,
	smsParam VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Replies, written by the gateway.
CREATE TABLE IF NOT EXISTS sms_api_mo_smsapi (
	batchId CHAR(32) NOT NULL,
	sendTime DATETIME NULL,
	sourceAddr VARCHAR(32),
	destAddr VARCHAR(32),
	content TEXT,
	smsParam VARCHAR(255),
	KEY (batchId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Delivery reports, written by the gateway.
CREATE TABLE IF NOT EXISTS sms_api_rpt_smsapi (
	batchId CHAR(32) NOT NULL,
	destAddr VARCHAR(32) NOT NULL,
	sourceAddr VARCHAR(32),
	statusCode INT NOT NULL,
	statusText VARCHAR(255),
	receivedTime DATETIME NULL,
	PRIMARY KEY (batchId, destAddr)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Parts of the reported messages, written by the gateway.
CREATE TABLE IF NOT EXISTS sms_api_submsg_smsapi (
	batchId CHAR(32) NOT NULL,
	destAddr VARCHAR(32) NOT NULL,
	sourceAddr VARCHAR(32),
	content TEXT,
	pkTotal SMALLINT NOT NULL,
	pkNumber SMALLINT NOT NULL,
	statusCode INT NOT NULL,
	PRIMARY KEY (batchId, destAddr, pkNumber)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
