/*
 * Maps DHCP option codes to their values and converts them to and from the options area. parse
 * skips the 4-byte magic cookie, then reads code/length/value entries until the 0xFF end code or
 * the end of the data. toBytes writes the cookie, each option and a closing 0xFF into a fixed
 * 312-byte array. Options come out in Hashtable enumeration order, not the order they were added.
 */
package com.welvovio.sslvpnc.e;

import java.util.Enumeration;
import java.util.Hashtable;

public class OptionTable {
	
	private Hashtable<Byte, DhcpOption> options=null;
	
	public OptionTable(){
		options=new Hashtable<Byte,DhcpOption>();
	}
	
	private byte[] copyRange(int length,int source,byte[] b){
	    	byte[] returnValue=new byte[length];
		for(int s=0;s<length;s++){
			returnValue[s]=b[source+s];
		}
		return returnValue;
	}
	
	public void remove(byte option){
		options.remove(new Byte(option));
	}

	public void put(byte option, byte[] value){
		// The length byte is value.length cast to byte, so values must be at most 255 bytes.
		DhcpOption dhcp=new DhcpOption(option,(byte)value.length,value);
		options.put(new Byte(option), dhcp);
	}

	// options start after the 4-byte magic cookie and end at 0xFF
	public void parse(byte[] b){
		int counter=4;
		// A truncated option stops parsing and keeps the options already read. For example, bytes
		// 35, 1, 5 at offset 4 store code 35 with value {5}.
		while(counter<b.length && b[counter]!=(byte)0xFF){
			byte option=b[counter];
			counter++;
			if(option==0)   // pad: a single byte without a length
				continue;
			if(counter>=b.length)
				break;
			// Masking with 0xff reads the length as 0..255.
			int len=b[counter];
			counter++;
			if((len & 0xff)>b.length-counter)
				break;
			put(option,copyRange(len & 0xff,counter,b));
			counter=counter+(len & 0xff);   
		}
	}

	public byte[] toBytes(){
		byte[] returnValue=new byte[312];
		// These four bytes are the magic cookie that parse skips.
		returnValue[0]=(byte)99;
		returnValue[1]=(byte)130;
		returnValue[2]=(byte)83;
		returnValue[3]=(byte)99;
		
		int counter=4;
		Enumeration<DhcpOption> enu=options.elements();
		// All options plus 5 bytes of cookie and end code must fit in 312, or an index goes out of
		// bounds.
		while(enu.hasMoreElements()){
			DhcpOption d = enu.nextElement();
			returnValue[counter]=d.code;
			counter++;
			returnValue[counter]=d.length;
			counter++;
			int len = d.length & 0xff;
			for(int c=0;c<len;c++){
				returnValue[counter]=d.content[c];
				counter++;
			}
		}
		returnValue[counter]=(byte)0xFF;
		counter++;
		return returnValue;
	}

	public boolean contains(byte optsNum) {
		return options.containsKey(new Byte(optsNum));
	}

	class DhcpOption
	{
		protected byte code;
		protected byte length;
		protected byte[] content;

			public DhcpOption(byte code,byte length,byte[] content)
			{
			this.code=code;
			this.length=length;
			this.content=content;
			}

			@Override
			public String toString()
			{
			return "Code: " + Integer.toString(code) + "\nContent: " + new String(content);
			}
	}

	public byte[] get(byte optsNum) {
		if(contains(optsNum)){
			DhcpOption d=options.get(new Byte(optsNum));
			// Returns the stored array, not a copy.
			return d.content;
		}
		return null;
	}
}
