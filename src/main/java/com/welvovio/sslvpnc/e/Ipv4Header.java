/*
 * Builds a 20-byte IPv4 header for UDP with fixed version/IHL 0x45, the DF flag, TTL 64 and
 * protocol 17. Callers set the total length, identification and both addresses. toBytes first
 * calls finalizeChecksum, which writes the header with a zero checksum, sums it and stores the
 * result. It then writes the header again with that checksum in place.
 */
package com.welvovio.sslvpnc.e;

import com.welvovio.sslvpnc.util.VpnSettings;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Ipv4Header {
	
	//version  ,  hl
	private byte versionIhl=0x45;  
	
	//always zero
	private byte tos=0x00;  
	
	//total length
	private short totalLength;
	
	//identification
	private short identification;
	
	//fragment flags
	private final short flagsFragment=0x4000;
	
	//time to live(hops)
	private final byte ttl=0x40;
	
	//protocol (17 => udp)
	private byte protocol=0x11;
	
	//header chksum
	private short headerChecksum=0x0000;
	
	//src ip
	public byte[] sourceIp;
	
	//dst ip
	public byte[] destIp;
	
	private ByteBuffer buffer=null;
	
	public Ipv4Header()
	{
		buffer=ByteBuffer.allocate(20);  //full header length		
	}
	
	/**
	 * Adds big-endian 16-bit words, folding any carry above bit 15 back into the low bits after
	 * each add, then returns the complement. An odd last byte is padded with a zero low byte. For
	 * example, words 0x4500 and 0x0030 sum to 0x4530, which gives 0xBACF.
	 */
	public long computeChecksum(byte[] array)
	{
		int length=array.length;
		int i=0;
		long sum=0;
		while(length >1)
		{
			sum=sum + ((array[i]<<8) & 0xff00 | (array[i+1] & (short)0x00ff));
			if((sum & (long)0xffff0000) > 0x00000000)
			{
				sum = sum & (long)0x0000ffff;
				sum=sum+1;
			}
			
			i=i+2;		
			length=length-2;
		}
		
		if(length>0)
		{
			sum = sum + ((array[i]<<8) & 0xff00);
			if((sum & (long)0xffff0000) > 0x00000000)
			{
				sum = sum & (long)0x0000ffff;
				sum=sum+1;
			}
		}
		
		sum = ~sum;
		sum = sum & 0xffff;
		
		return sum;
		
	}
	
	public void finalizeChecksum()
	{
		buffer.put(this.versionIhl);
		buffer.put(this.tos);
		buffer.putShort(totalLength);
		buffer.putShort(identification);
		// 0x4000 sets Don't Fragment with fragment offset 0.
		buffer.putShort(this.flagsFragment);
		buffer.put(this.ttl);
		buffer.put(this.protocol);
		buffer.putShort((short) 0x0000); // the checksum is summed over a zero checksum field
		// Both addresses must be set to 4-byte arrays before toBytes, or put throws.
		buffer.put(sourceIp);
		buffer.put(destIp);
			
		byte[] buf=buffer.array();		
		
		long checksum=computeChecksum(buf);
		// The narrowing cast keeps the low 16 bits of the sum.
		headerChecksum=(short)checksum;
		
		((Buffer) buffer).clear();	
		
	}
	
	public void setSourceIp(String ip) {
	sourceIp = VpnSettings.ipToBytes(ip);	
	}
	
	public void setTotalLength(short length) {
	totalLength=length;
	}
	
	public void setDestIp(String ip) {
	destIp = VpnSettings.ipToBytes(ip);
	}
	
	public void setIdentification(short id) {
	identification = id;
	}
	
	public byte[] toBytes() {
		((Buffer) buffer).clear();
		finalizeChecksum();
			
		buffer.put(this.versionIhl);
		buffer.put(this.tos);
		buffer.putShort(totalLength);
		buffer.putShort(identification);
		buffer.putShort(this.flagsFragment);
		buffer.put(this.ttl);
		buffer.put(this.protocol);
		buffer.putShort(headerChecksum);
		buffer.put(sourceIp);
		buffer.put(destIp);
		// Returns the shared backing array, which the next toBytes overwrites.
		return buffer.array();
	}
}
