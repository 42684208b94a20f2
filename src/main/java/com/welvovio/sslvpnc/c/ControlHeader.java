/*
 * Builds and reads the 20-byte control header. Its layout is a type byte (high nibble from a
 * PacketType, low nibble from an operation code), a flags byte, a 16-bit length, then 16 body
 * bytes of address, netmask and hardware address. Every typed constructor goes through setFields,
 * which zeroes the arrays and packs the two nibbles into the type byte. The byte[] constructor
 * decodes a received header back into nibbles, length and clientId. serialize reuses one
 * ByteBuffer per instance, so the array it returns is overwritten by the next serialize call.
 */
package com.welvovio.sslvpnc.c;

import com.welvovio.sslvpnc.a.KeepAliveOp;
import com.welvovio.sslvpnc.a.NoticeOp;
import com.welvovio.sslvpnc.a.PacketType;
import com.welvovio.sslvpnc.a.SessionOp;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ControlHeader {
	
	/*
	 * 20-byte control header:
	 * type (high nibble | low nibble), flags, total length (16 bit),
	 * address (4), netmask (4), hardware address (8)
	 */

	private byte flags=0x00;  
	public short length=0x0000;  
    public byte[] address = new byte[4];
    private byte[] netmask = new byte[4];
    private byte[] hardwareAddr= new byte[8];  
    private ByteBuffer buffer=null;
    private byte type=0x00;
    /**
     * Filled only by the byte[] constructor, from bytes 4 to 19. serialize never writes it.
     */
    public byte[] clientId = new byte[16];
    public int lowNibble;
    public int highNibble;
    
    /**
     * Leaves every field at its initial value: type 0, length 0 and all-zero arrays.
     */
    ControlHeader()
    {
    	
    }    
    
    public ControlHeader(PacketType type,int lowNibble, byte[] address) {
		setFields(type.getValue(),lowNibble,address,null);
	}
	
    public ControlHeader(PacketType type,SessionOp op) {
		setFields(type.getValue(),op.getValue(),null,null);
	}
	
	public ControlHeader(PacketType type,SessionOp op,byte[]address,byte[]netmask)
	{
		setFields(type.getValue(),op.getValue(),address,netmask);		
	}
		
	public ControlHeader(PacketType type,NoticeOp op,byte[]address)
	{
		setFields(type.getValue(),op.getValue(),address,null);
	}

	public ControlHeader(PacketType type, KeepAliveOp op) {
		setFields(type.getValue(),op.getValue(),null,null);
	}
	
	public ControlHeader(PacketType type,KeepAliveOp op,byte[]address)
	{
		setFields(type.getValue(),op.getValue(),address,null);
	}
	
	/**
	 * value must hold at least 20 bytes, or the clientId copy throws.
	 */
	public ControlHeader(byte[] value) {
			type=value[0];
			flags=value[1];
			System.arraycopy(value,4,clientId, 0, 16);
		
			// length starts at 0, so this just joins bytes 2 and 3 big-endian. The masks stop sign
			// extension, so 0x01, 0xF4 gives 500.
			length= (short) (length | (value[2]<<8 & 0xff00) | (value[3] & 0x00ff));
			
			// (type+256)%256 maps the signed byte to 0..255. For example, -95 becomes 161, or
			// "10100001", which splits into high nibble 1010 = 10 and low nibble 0001 = 1.
			String fullPrefix=String.format("%8s", Integer.toBinaryString((type+256) % 256)).replace(' ', '0');
			String lowNibbleStr=fullPrefix.substring(4, 8);
			String highNibbleStr=fullPrefix.substring(0,  4);
			
			lowNibbleStr = "0000" + lowNibbleStr;
			highNibbleStr = "0000" + highNibbleStr;
												
			
			lowNibble=Integer.valueOf(lowNibbleStr,2).intValue();
			highNibble=Integer.valueOf(highNibbleStr,2).intValue();

	}
	
	private void setFields(int highNibble,int lowNibble,byte[]address,byte[]netmask)
	{
		String strType;
		String highNibbleStr;
		String lowNibbleStr;
		int fullType;
		// Zeroing first makes every field the caller does not supply serialize as zeros.
		for(int i=0;i<this.address.length;i++)
			this.address[i]=0x00;
		for(int i=0;i<this.netmask.length;i++)
			this.netmask[i]=0x00;
		for(int i=0;i<this.hardwareAddr.length;i++)
			this.hardwareAddr[i]=0x00;
		for(int i=0;i<this.clientId.length;i++)
			this.clientId[i]=0x00;
		
		
			this.lowNibble = lowNibble;
			this.highNibble = highNibble;
			// Each value is padded to 8 binary digits and only its last four are kept, so each
			// nibble is the value modulo 16. For example, high 3 and low 2 give 0011 0010 = 0x32.
			// Inputs must be within 0..255 for this to hold.
			strType=Integer.toBinaryString(lowNibble);
			int iMax = 8 - strType.length();
			for(int i=0;i<iMax;i++)
			{
				strType = "0" + strType;								
			}
			
			highNibbleStr=Integer.toBinaryString(highNibble).trim();
			iMax=8-highNibbleStr.length();
			for(int i=0;i<iMax;i++)
			{
				highNibbleStr= "0" + highNibbleStr;					
			}
			
			
			lowNibbleStr=strType.substring(4, 8); //toBinaryString used
			
			highNibbleStr=highNibbleStr.substring(4,8);
			strType=highNibbleStr+lowNibbleStr;
			fullType=Integer.parseInt(strType,2);
			type=(byte)(fullType &0xff);
			
			// A supplied array replaces the zeroed one by reference, so later changes to the
			// caller's array appear in serialize. It must be 4 bytes to keep the header at 20.
			if(address != null)
				this.address=address;
			if(netmask != null)
				this.netmask=netmask;	
		
	}	
	
	public byte[]serialize()
	{
		if(buffer==null)
		{
			buffer=ByteBuffer.allocate(20);  //full control header length
		}
		else 
			((Buffer) buffer).clear();
		
		buffer.put(this.type);
		buffer.put(this.flags);
		buffer.putShort(this.length);
		buffer.put(address);
		buffer.put(netmask);
		buffer.put(hardwareAddr);
			
		return buffer.array();	
	}

	/**
	 * The payload takes the place of address, netmask and hardware address. More than 16 bytes
	 * overflows the 20-byte buffer. Fewer leaves whatever bytes the previous serialize call wrote
	 * there.
	 */
	public byte[]serialize(byte[] payload)
	{
		if(buffer==null)
		{
			buffer=ByteBuffer.allocate(20);  //full control header length
		}
		else 
			((Buffer) buffer).clear();
		
		buffer.put(this.type);
		buffer.put(this.flags);
		buffer.putShort(this.length);
		buffer.put(payload);
				
		return buffer.array();	
	}
	
	/**
	 * Returns a fresh 16-byte copy in wire order: address at 0, netmask at 4, hardware address at
	 * 8.
	 */
	public byte[] getBody() {
		byte[] tmp= new byte[16];
		System.arraycopy(address,0, tmp, 0, address.length);
		System.arraycopy(netmask,0, tmp, 4, netmask.length);
		System.arraycopy(hardwareAddr,0, tmp, 8, hardwareAddr.length);
		
		return tmp;
	}	
	
		
	
}
