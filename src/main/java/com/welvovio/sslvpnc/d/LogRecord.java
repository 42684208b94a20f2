/*
 * Carries one log entry to the log list as six strings fixed by the constructor; there are getters
 * but no setters, so a record never changes once built. LogScreenTest reads the time already
 * formatted as yyyy-MM-dd HH:mm:ss.
 */
package com.welvovio.sslvpnc.d;

/**
 * One row of the log screen: time, server IP, auth server IP, tunnel IP, user id and message.
 */
public class LogRecord {
	private String time;
	private String serverIp;
	private String authIp;
	private String tunnelIp;
	private String userId;
	private String message;

	/**
	 * Argument order is time, server, auth, tunnel, user, message; all six are Strings, so a
	 * swapped pair still compiles.
	 */
	public LogRecord(String time, String serverIp, String authIp, String tunnelIp, String userId, String message) {
		this.time = time;
		this.serverIp = serverIp;
		this.authIp = authIp;
		this.tunnelIp = tunnelIp;
		this.userId = userId;
		this.message = message;
	}

	public String getTime() {
		return time;
	}

	public String getServerIp() {
		return serverIp;
	}

	public String getAuthIp() {
		return authIp;
	}

	public String getTunnelIp() {
		return tunnelIp;
	}

	public String getUserId() {
		return userId;
	}

	public String getMessage() {
		return message;
	}
}
