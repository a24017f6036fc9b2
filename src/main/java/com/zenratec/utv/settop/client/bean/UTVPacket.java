/*
 * Holds each field of a binary packet in its own byte array and joins them into one array in wire
 * order. By default the header arrays make a 32-byte header, followed by an optional payload.
 * getByteSize sums the lengths of the parts that are set, and getBytes uses that sum to size the
 * output before copying each part in turn. getIntValueFromSizeBytes reads the size field as an
 * unsigned big-endian number.
 */
package com.zenratec.utv.settop.client.bean;

public class UTVPacket {
	
	/**
	 * The default sizes add up to a 32-byte header: preamble 12, cmd 4, size 4, vsport 2, vdport
	 * 2, option 4 and checksum 4; the payload has no default.
	 */
	private byte[] premableBytes = new byte[12];
	private byte[] cmdBytes = new byte[4];
	private byte[] sizeBytes = new byte[4];
	private byte[] vsportBytes = new byte[2];
	private byte[] vdportBytes = new byte[2];
	private byte[] optionBytes = new byte[4];
	private byte[] checksumBytes = new byte[4];
	private byte[] payloadBytes = null;
	
	public UTVPacket() {}
	
	/**
	 * Getters return the internal array itself, so writing into it changes the packet directly.
	 */
	public byte[] getPremableBytes() {
		return premableBytes;
	}
	
	/**
	 * Setters keep the caller's array reference and do not check its length, so a different length
	 * changes both getByteSize and the layout produced by getBytes.
	 */
	public void setPremableBytes(byte[] premableBytes) {
		this.premableBytes = premableBytes;
	}
	
	public byte[] getCmdBytes() {
		return cmdBytes;
	}
	
	public void setCmdBytes(byte[] cmdBytes) {
		this.cmdBytes = cmdBytes;
	}
	
	public byte[] getSizeBytes() {
		return sizeBytes;
	}
	
	public void setSizeBytes(byte[] sizeBytes) {
		this.sizeBytes = sizeBytes;
	}
	
	public byte[] getVsportBytes() {
		return vsportBytes;
	}
	
	public void setVsportBytes(byte[] vsportBytes) {
		this.vsportBytes = vsportBytes;
	}
	
	public byte[] getVdportBytes() {
		return vdportBytes;
	}
	
	public void setVdportBytes(byte[] vdportBytes) {
		this.vdportBytes = vdportBytes;
	}
	
	public byte[] getOptionBytes() {
		return optionBytes;
	}
	
	public void setOptionBytes(byte[] optionBytes) {
		this.optionBytes = optionBytes;
	}
	
	public byte[] getChecksumBytes() {
		return checksumBytes;
	}
	
	public void setChecksumBytes(byte[] checksumBytes) {
		this.checksumBytes = checksumBytes;
	}
	
	public byte[] getPayloadBytes() {
		return payloadBytes;
	}
	
	public void setPayloadBytes(byte[] payloadBytes) {
		this.payloadBytes = payloadBytes;
	}
	
	/**
	 * Sums the lengths of the non-null parts; the default header with a 10-byte payload gives 42.
	 */
	public int getByteSize() {
		int size = 0;
		
		if(this.checksumBytes != null) {
			size += this.checksumBytes.length;
		}
		if(this.cmdBytes != null) {
			size += this.cmdBytes.length;
		}
		
		if(this.optionBytes != null) {
			size += this.optionBytes.length;
		}
		if(this.payloadBytes != null) {
			size += this.payloadBytes.length;
		}
		if(this.premableBytes != null) {
			size += this.premableBytes.length;
		}
		
		if(this.sizeBytes != null) {
			size += this.sizeBytes.length;
		}
		
		if(this.vdportBytes != null) {
			size += this.vdportBytes.length;
		}
		if(this.vsportBytes != null) {
			size += this.vsportBytes.length;
		}
		return size;
	}
	
	/**
	 * Copies in the order preamble, cmd, size, vsport, vdport, option, checksum, payload. Every
	 * header array must be non-null here, since only the payload is checked. The result is a new
	 * array, so later changes to the fields don't affect it.
	 */
	public byte[] getBytes() {
		byte[] packetData = new byte[getByteSize()];
		
		int idx = 0;
		for(byte data : this.premableBytes) {
			packetData[idx] = data;
			idx++;
		}
		 
		for(byte data : this.cmdBytes) {
			packetData[idx] = data;
			idx++;
		}
		
		for(byte data : this.sizeBytes) {
			packetData[idx] = data;
			idx++;
		}
		
		for(byte data : this.vsportBytes) {
			packetData[idx] = data;
			idx++;
		}
		
		for(byte data : this.vdportBytes) {
			packetData[idx] = data;
			idx++;
		}
		
		for(byte data : this.optionBytes) {
			packetData[idx] = data;
			idx++;
		}
		
		for(byte data : this.checksumBytes) {
			packetData[idx] = data;
			idx++;
		}
		
		// a packet may have no payload
		if(this.payloadBytes != null) {
			for(byte data : this.payloadBytes) {
				packetData[idx] = data;
				idx++;
			}
		}
		return packetData;
	}
	
	/**
	 * Reads the first four size bytes as an unsigned big-endian 32-bit value. Masking with 0xff
	 * stops sign extension, and the long cast on the top byte keeps large values positive:
	 * {0x00,0x00,0x01,0x02} gives 258 and {0x80,0,0,0} gives 2147483648. At least four bytes are
	 * needed.
	 */
	public long getIntValueFromSizeBytes() {

		return (sizeBytes[3] & 0xff) | (sizeBytes[2] & 0xff) << 8
				| (sizeBytes[1] & 0xff) << 16 | (long) (sizeBytes[0] & 0xff) << 24;
	}	
}
