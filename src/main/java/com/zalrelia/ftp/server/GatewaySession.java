package com.zalrelia.ftp.server;

/**
 * A session that stamps the messages it inputs with a group id (the service code) and the id of
 * its gateway (the origin).
 */
public interface GatewaySession {

	String getGroupId();

	String getGatewayId();
}
