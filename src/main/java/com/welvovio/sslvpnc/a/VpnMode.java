/*
 * FULL is the only mode, and it carries no numeric code.
 */
package com.welvovio.sslvpnc.a;

/** Tunnel mode of a VPN session. */
public enum VpnMode {
	FULL
}
