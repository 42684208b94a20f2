/*
 * Builds or reads an 8-byte UDP header of source port, destination port, length and checksum, each
 * a big-endian 16-bit value.
 */
package com.welvovio.sslvpnc.e;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class UdpHeader {
	
	//source port
	private short sourcePort;
	
	//dst port
	private short destPort;
	 
	
	//length
	private short length;
	
	//checksum
	private short checksum;

	
	private ByteBuffer buffer=null;
	
	
	public UdpHeader()
	{
		buffer=ByteBuffer.allocate(8);  //full header length
	}
	
	/**
	 * Copies the first 8 bytes so peekSourcePort can read them. The setter fields stay zero.
	 */
	public UdpHeader(byte[]header)
	{
		buffer=ByteBuffer.allocate(8);
		buffer.put(header, 0, 8);
	}
	
	public int peekSourcePort() {
		// The mask turns the signed short into a port from 0 to 65535, so 0xFFFF gives 65535.
		int value = buffer.getShort(0) & 0xffff;
		return value;
	}
	
	public void setSourcePort(short srcPort) {
		sourcePort = srcPort;
	}
	
	public void setDestPort(short destPort) {
		this.destPort = destPort;
	}
	
	public byte[] toBytes() {
		((Buffer) buffer).clear();		
		buffer.putShort(this.sourcePort);
		buffer.putShort(this.destPort);
		buffer.putShort(length);
		buffer.putShort(this.checksum);
		return buffer.array();
	}	
	
	public void setLength(short length) {
	this.length=length;
	}

}
