/*
 * Holds one DHCP/BOOTP message: the fixed 236-byte part in wire order, followed by an OptionTable
 * for the options area. parse fills the fields from received bytes. toBytes writes them back, and
 * OptionTable handles the magic cookie and option encoding. destination and port say where the
 * message is meant to go, and default to the broadcast address and port 67. Setters for array
 * fields keep the caller's array, and toBytes writes the first 4 or 16 bytes of it.
 */
package com.welvovio.sslvpnc.e;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DhcpMessage {

	private byte opCode;
	private byte hwType;
	private byte hwLen;
	private byte hops;
	private int xid;
	private short seconds;
	private short flags;
	private byte[] clientIp=new byte[4];
	private byte[] yourIp=new byte[4];
	private byte[] serverIp=new byte[4];
	private byte[] gatewayIp=new byte[4];
	private byte[] clientHwAddr=new byte[16];
	private byte[] serverName=new byte[64];
	private byte[] bootFile=new byte[128];
	private OptionTable options=null;
	private InetAddress destination;
	private int port;
	/**
	 * Both lengths are static and shared by every instance. parse overwrites them from each
	 * received packet. 548 − 236 = 312 matches the fixed size of OptionTable.toBytes.
	 */
	private static int packetLength=548;
	public static int optionsLength=312;
	public static InetAddress broadcastAddress=null;
			
	static
	{
		try
		{
			// A literal address resolves without a lookup. If it fails anyway, broadcastAddress
			// stays null and so do the default destinations.
			broadcastAddress=InetAddress.getByName("255.255.255.255");
		}
		catch(UnknownHostException e)
		{
			
		}
	}

	public DhcpMessage()
	{
		resetOptions();
		destination=broadcastAddress;
		port=67;		
	}

	public DhcpMessage(InetAddress address,int port){
		resetOptions();
		destination=address;
		this.port=port;
	}

	public DhcpMessage(byte[] object){
		resetOptions();
		// Parsing runs in the constructor, so a truncated array makes construction throw.
		parse(object);
		destination=broadcastAddress;
		port=67;
	}

	private void resetOptions(){
		options=new OptionTable();
	}

	public synchronized DhcpMessage parse(byte[] b)
	{
	   	// A 300-byte packet gives optionsLength 64 and reads bytes 236 to 299 as options. Under
	   	// 236 bytes the length goes negative, and new byte[] throws NegativeArraySizeException
	   	// instead of the exception below.
	   	packetLength=b.length;    	
    		optionsLength=packetLength - 236; 
		ByteArrayInputStream bis = new ByteArrayInputStream(b, 0, b.length);
		DataInputStream dataInputStream = new DataInputStream(bis);
		try {
			opCode = dataInputStream.readByte();
			hwType = dataInputStream.readByte();
			hwLen = dataInputStream.readByte();
			hops = dataInputStream.readByte();
			// DataInputStream reads big-endian, which matches network byte order.
			xid = dataInputStream.readInt();
			seconds = dataInputStream.readShort();
			flags = dataInputStream.readShort();
			dataInputStream.readFully(clientIp,0,4);
			dataInputStream.readFully(yourIp, 0, 4);
			dataInputStream.readFully(serverIp, 0, 4);
			dataInputStream.readFully(gatewayIp, 0, 4);
			dataInputStream.readFully(clientHwAddr, 0, 16);
			dataInputStream.readFully(serverName, 0, 64);
			dataInputStream.readFully(bootFile, 0, 128);
			byte[] opt = new byte[optionsLength];
			dataInputStream.readFully(opt,0,opt.length);
			if(options==null)
				resetOptions();
			options.parse(opt);
	       	        
		}
		catch (IOException e)
        	{
            		// readFully running out of bytes ends up here.
            		throw new IllegalArgumentException("truncated DHCP message", e);
        	}
		return this;
	}

	public void setOpCode(byte b) {
		opCode=b;
	}

	public void setTransactionId(int xid) {
		this.xid=xid;
	}
	
	public void addOption(int optsNum,byte[] value)
	{
	// Replaces any existing option with the same code.
	options.put((byte)optsNum,value);
	}

	public void setSeconds(short seconds)
	{
	this.seconds=seconds;
	}

	public synchronized byte[] toBytes(){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream outputstream=new DataOutputStream(bos);
		try {
			outputstream.writeByte(opCode);
			outputstream.writeByte(hwType);
			outputstream.writeByte(hwLen);
			outputstream.writeByte(hops);
			outputstream.writeInt(xid);
			outputstream.writeShort(seconds);
			outputstream.writeShort(flags);
			outputstream.write(clientIp,0,4);
			outputstream.write(yourIp,0,4);
			outputstream.write(serverIp,0,4);
			outputstream.write(gatewayIp,0,4);
			outputstream.write(clientHwAddr, 0, 16);
			outputstream.write(serverName, 0, 64);
			outputstream.write(bootFile, 0, 128);
			if(options==null)
				resetOptions();
			// Always 312 bytes, so a full message serializes to 548 bytes.
			byte[] opt = options.toBytes();
			outputstream.write(opt,0,opt.length);
		} catch (IOException e) {
			System.err.println(e);
		}
	
		
		return bos.toByteArray();
	}

	public void setHwType(byte hwType) {
		this.hwType=hwType;
	}

	public byte[] getYourIp() {
		return yourIp;
	}

	public byte[] getOption(int optsNum) {
		if(options==null)
			resetOptions();
		// Returns null when the option is absent. Otherwise it returns the stored array itself,
		// not a copy.
		byte[] b= options.get((byte)optsNum);
		return b;
	}

	public void setFlags(short flags) {
		this.flags=flags;
	}

	public void setClientIp(byte[] ip) {
		this.clientIp=ip;
	}

	public byte[] getClientHwAddr() {
		return clientHwAddr;
	}

	public void setHwLen(byte hwLen) {
		this.hwLen=hwLen;
	}

	public void removeOption(int optsNum) {
		if(options==null)
			resetOptions();
		options.remove((byte)optsNum);
	}

	public void setYourIp(byte[] yourIp) {
		this.yourIp=yourIp;
	}


	public void setHops(byte hops) {
		this.hops=hops;

	}

	public void setClientHwAddr(byte[] macAddr) {
		this.clientHwAddr=macAddr;
	}

}
