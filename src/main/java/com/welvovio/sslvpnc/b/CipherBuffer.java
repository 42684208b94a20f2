/*
 * Declares CipherBuffer as a public class with no fields or methods of its own.
 */
package com.welvovio.sslvpnc.b;

public class CipherBuffer {
}
