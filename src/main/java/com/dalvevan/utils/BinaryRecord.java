/*
 * Reads and writes fixed-layout binary records through one shared cursor. load, store or write set
 * a byte array, a start offset, a size limit and a position, then call the subclass's read or
 * write hook. The hook pulls or pushes its fields in order with the protected helpers. Multi-byte
 * numbers are little-endian, while the UTF helpers put the high byte of each char first. Read
 * helpers return zero, empty or a default when too few bytes remain, but write helpers do no
 * bounds checks. Nested records work on the parent's array and move the parent's cursor by their
 * getSize.
 */
package com.dalvevan.utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class BinaryRecord implements Serializable {

	/**
	 * Holds an array only during a call: load and store set it back to null afterwards, but
	 * write(byte[], int, int) leaves the caller's array in it.
	 */
	private byte[]	mBuffer;			// массив байт, в который записывается / считывается запись
	/**
	 * Start index of this record inside mBuffer; every read bound is mOffset + mBufferSize, not
	 * the array length.
	 */
	private int		mOffset;			// смещение структуры данных, считываемой / записываемой в поток
	/**
	 * load clamps this to the bytes left in the array, so reads can never go past the array's end.
	 */
	private int		mBufferSize;		// размер считываемой записи. выделяет особым образом важность
										// этого параметра: исключает считывание из других массивов байт.
	private int		mBufferPos;

	/**
	 * @return размер записи в байтах. 
	 */
	abstract public int getSize(); 

	/**
	 * Hook called by load with the cursor at mOffset; the subclass reads its fields in layout
	 * order.
	 */
	protected abstract void read(); 
	/**
	 * Hook called by store and write; it must write fields in the same order and widths as read,
	 * or the two will not match.
	 */
	protected abstract void write();
	
	public void load(byte[] aBuffer) {
		// Reads from index 0 with the whole array as the limit.
		load(aBuffer, 0, aBuffer.length);
	}

	/**
	 * Загрузка класса из массива. Позиция в массиве определяется аргументом aOffset
	 * @param aBuffer
	 * @param aOffset
	 */
	public void load(byte[] aBuffer, int aOffset, int aBufferSize) {
		mOffset = aOffset;
		// Example: array length 10, offset 4, requested 100 gives a size of 6, so reads stop at
		// index 10.
		mBufferSize = Math.min(aBufferSize, aBuffer.length - mOffset);
		mBufferPos = mOffset;
		mBuffer = aBuffer;

		read();

		// Drops the reference so the record keeps no hold on the caller's array after loading.
		mBuffer = null;
	}
	
	public byte[] store() {
		return store(getSize());
	}

	/**
	 * Allocates exactly aSize bytes; if write emits more, the write helpers throw
	 * ArrayIndexOutOfBoundsException, and if it emits fewer, the tail stays zero.
	 */
	public byte[] store(int aSize) {
		mBuffer = new byte[aSize];
		mOffset = 0;
		mBufferSize = aSize;
		mBufferPos = mOffset;

		write();
		
		byte[] result = mBuffer;
		mBuffer = null;
		return result;
	}

	public void write(byte[] aBuffer) {
		write(aBuffer, 0, getSize());
	}
	
	/**
	 * Writes into the caller's array at aOffset without allocating; aBufferSize is stored but the
	 * write helpers never check it.
	 */
	public void write(byte[] aBuffer, int aOffset, int aBufferSize) {
		mOffset = aOffset;
		mBufferSize = aBufferSize;
		mBufferPos = mOffset;

		mBuffer = aBuffer;

		write();
	}
	
	protected int getBufferSize() {
		return mBufferSize;
	}


	protected int readRawU8() {
		return readRawU8(0);
	}

	/**
	 * Returns aDefaultValue without moving the cursor once the record limit is reached.
	 */
	protected int readRawU8(int aDefaultValue) {
		if (mBufferPos >= mOffset + mBufferSize) {
			return aDefaultValue;
		}
		// The mask gives 0..255, so byte 0xFF reads as 255, not -1.
		return ((int)mBuffer[mBufferPos++] & 0xff);
	}

	protected void writeRawU8(int aValue) {
		mBuffer[mBufferPos++] = (byte)(aValue & 0xff); 
	}


	/**
	 * Keeps the sign: 0xFF reads as -1, range -128..127.
	 */
	protected int readRawS8() {
		if (mBufferPos >= mOffset + mBufferSize)
			return 0;
		return (int)mBuffer[mBufferPos++];
	}

	protected void writeRawS8(int aValue) {
		mBuffer[mBufferPos++] = (byte)aValue; 
	}

	
	protected int readRawLittleEndian16() {
		// All or nothing: if fewer than 2 bytes remain, this returns 0 and the cursor does not
		// move.
		if (mBufferPos + 2 > mOffset + mBufferSize)
			return 0;

		// Java evaluates operands left to right, so the first byte becomes the low byte: bytes
		// 0x34, 0x12 give 0x1234.
		return ((((((int)mBuffer[mBufferPos++]) & 0xff) | (((int)mBuffer[mBufferPos++]) & 0xff) << 8 ) & 0xffff));
	}

	protected void writeRawLittleEndian16(int aValue) {
		mBuffer[mBufferPos++] = (byte)(aValue & 0xff); 
		// Only the low 16 bits are written; higher bits are dropped.
		mBuffer[mBufferPos++] = (byte)((aValue & 0xff00) >> 8); 
	}


	protected int readRawLittleEndian24() {
		if (mBufferPos + 3 > mOffset + mBufferSize)
			return 0;

		return ((((((int)mBuffer[mBufferPos++]) & 0xff) | (((int)mBuffer[mBufferPos++]) & 0xff) << 8 | (((int)mBuffer[mBufferPos++]) & 0xff) << 16) & 0xffffff));
	}

	protected void writeRawLittleEndian24(int aValue) {
		mBuffer[mBufferPos++] = (byte)(aValue & 0xff); 
		mBuffer[mBufferPos++] = (byte)((aValue & 0xff00) >> 8);
		mBuffer[mBufferPos++] = (byte)((aValue & 0xff0000) >> 16);
	}


	protected long readRawLittleEndian32() {
		if (mBufferPos + 4 > mOffset + mBufferSize)
			return 0;

		// The final 0xffffffffL mask makes the result unsigned: bytes FF FF FF FF give 4294967295,
		// not -1.
		return ((((((int)mBuffer[mBufferPos++]) & 0xff) | (((int)mBuffer[mBufferPos++]) & 0xff) << 8 | (((int)mBuffer[mBufferPos++]) & 0xff) << 16 | (((int)mBuffer[mBufferPos++]) & 0xff) << 24 ) & 0xffffffffL));
	}

	protected void writeRawLittleEndian32(long aValue) {
		mBuffer[mBufferPos++] = (byte)(aValue & 0xff); 
		mBuffer[mBufferPos++] = (byte)((aValue & 0xff00) >> 8);
		mBuffer[mBufferPos++] = (byte)((aValue & 0xff0000) >> 16);
		mBuffer[mBufferPos++] = (byte)((aValue & 0xff000000) >> 24);
	}


	protected long readRawLittleEndian64() {
		if (mBufferPos + 8 > mOffset + mBufferSize)
			return 0;

		// Each byte is widened to long before shifting, so the shifts by 32 to 56 act on 64 bits.
		return (((long)mBuffer[mBufferPos++] & 0xff) | ((long)mBuffer[mBufferPos++] & 0xff) << 8 | ((long)mBuffer[mBufferPos++] & 0xff) << 16 | ((long)mBuffer[mBufferPos++] & 0xff) << 24 |
				((long)mBuffer[mBufferPos++] & 0xff) << 32 | ((long)mBuffer[mBufferPos++] & 0xff) << 40 | ((long)mBuffer[mBufferPos++] & 0xff) << 48 | ((long)mBuffer[mBufferPos++] & 0xff) << 56);
	}

	protected void writeRawLittleEndian64(long aValue) {
		mBuffer[mBufferPos++] = (byte)(aValue & 0xffL); 
		mBuffer[mBufferPos++] = (byte)((aValue & 0xff00L) >> 8);
		mBuffer[mBufferPos++] = (byte)((aValue & 0xff0000L) >> 16);
		mBuffer[mBufferPos++] = (byte)((aValue & 0xff000000L) >> 24);
		mBuffer[mBufferPos++] = (byte)((aValue & 0xff00000000L) >> 32);
		mBuffer[mBufferPos++] = (byte)((aValue & 0xff0000000000L) >> 40);
		mBuffer[mBufferPos++] = (byte)((aValue & 0xff000000000000L) >> 48);
		mBuffer[mBufferPos++] = (byte)((aValue & 0xff00000000000000L) >> 56);
	}


	protected float readRawFloat() {
		if (mBufferPos + 4 > mOffset + mBufferSize)
			return 0;

		// Builds the little-endian bit pattern and reinterprets it as a float; returns 0 when
		// under 4 bytes remain.
		return Float.intBitsToFloat((((int)mBuffer[mBufferPos++]) & 0xff) | ((mBuffer[mBufferPos++]) & 0xff) << 8 | ((mBuffer[mBufferPos++]) & 0xff) << 16 | ((mBuffer[mBufferPos++]) & 0xff) << 24);
	}

	protected void writeRawFloat(float aValue) {
		// Stores the raw IEEE 754 bits so readRawFloat gets back the same value.
		int v = Float.floatToIntBits(aValue);
		mBuffer[mBufferPos++] = (byte)(v & 0xff); 
		mBuffer[mBufferPos++] = (byte)((v & 0xff00) >> 8);
		mBuffer[mBufferPos++] = (byte)((v & 0xff0000) >> 16);
		mBuffer[mBufferPos++] = (byte)((v & 0xff000000) >> 24);
	}


	protected double readRawDouble() {
		if (mBufferPos + 8 > mOffset + mBufferSize)
			return 0;

		return Double.longBitsToDouble(((long)mBuffer[mBufferPos++] & 0xff) | ((long)mBuffer[mBufferPos++] & 0xff) << 8 | ((long)mBuffer[mBufferPos++] & 0xff) << 16 | ((long)mBuffer[mBufferPos++] & 0xff) << 24 |
						((long)mBuffer[mBufferPos++] & 0xff) << 32 | ((long)mBuffer[mBufferPos++] & 0xff) << 40 | ((long)mBuffer[mBufferPos++] & 0xff) << 48 | ((long)mBuffer[mBufferPos++] & 0xff) << 56);
	}

	protected void writeRawDouble(double aValue) {
		long v = Double.doubleToLongBits(aValue);
		mBuffer[mBufferPos++] = (byte)(v & 0xffL); 
		mBuffer[mBufferPos++] = (byte)((v & 0xff00L) >> 8);
		mBuffer[mBufferPos++] = (byte)((v & 0xff0000L) >> 16);
		mBuffer[mBufferPos++] = (byte)((v & 0xff000000L) >> 24);
		mBuffer[mBufferPos++] = (byte)((v & 0xff00000000L) >> 32);
		mBuffer[mBufferPos++] = (byte)((v & 0xff0000000000L) >> 40);
		mBuffer[mBufferPos++] = (byte)((v & 0xff000000000000L) >> 48);
		mBuffer[mBufferPos++] = (byte)((v & 0xff00000000000000L) >> 56);
	}

	
	protected byte[] readBytes(int aSize) {
		// A negative size or an overrun gives an empty array and leaves the cursor where it was.
		if (aSize < 0 || mBufferPos + aSize > mOffset + mBufferSize)
			return new byte[0];
		
		mBufferPos += aSize;
		// Returns a copy, so changing the result does not touch the buffer.
		return Arrays.copyOfRange(mBuffer, mBufferPos - aSize, mBufferPos);
	}      
	
	protected void writeBytes(byte[] aBytes) {
		// The cursor moves first, and the copy then targets the old position, mBufferPos - length.
		mBufferPos += aBytes.length;
		System.arraycopy(aBytes, 0, mBuffer, mBufferPos - aBytes.length, aBytes.length);
	}

	protected void readRecord(BinaryRecord aRecord) {
		// Gives the nested record every byte left in this record as its limit.
		readRecord(aRecord, mBufferSize + mOffset - mBufferPos);
	}        

	protected void readRecord(BinaryRecord aRecord, int aBufferLength) {
		if (mBufferPos >= mOffset + mBufferSize)
			return;
		// The child loads from the same array at the current cursor, then the parent skips getSize
		// bytes, whatever the child actually read.
		aRecord.load(mBuffer, mBufferPos, aBufferLength);
		mBufferPos += aRecord.getSize();
	}        

	protected void writeRecord(BinaryRecord aRecord) {
		int pos = mBufferPos;
		// Reserves the child's getSize bytes before it writes at pos with the same array.
		mBufferPos += aRecord.getSize();
		aRecord.write(mBuffer, pos, aRecord.getSize());
	}

	protected boolean readBoolean() {
		if (mBufferPos >= mOffset + mBufferSize)
			return false;
		// Any nonzero byte reads as true.
		return ((int)mBuffer[mBufferPos++] & 0xff) > 0;
	}

	protected void writeBoolean(boolean aValue) {
		mBuffer[mBufferPos++] = (byte)(aValue?1:0); 
	}
	
	
	/**
	 * Fixed-width Cp1252 field; trim removes zero padding and spaces, because it strips every char
	 * up to U+0020.
	 */
	protected String readAnsiString(int aSize) {
		
		if (mBufferPos >= mOffset + mBufferSize) {
			return "";
		}

		byte[] bytes = readBytes(aSize);
		String result = "";
		try {
			result = new String(bytes, "Cp1252").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	protected void writeAnsiString(String aValue, int aSize) {
		byte[] bytes = new byte[0];
		try {
			bytes = aValue != null ? aValue.getBytes("Cp1252") : new byte[0];
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// copyOf cuts or zero-pads to exactly aSize bytes: "abc" with aSize 5 writes 61 62 63 00
		// 00.
		writeBytes(Arrays.copyOf(bytes, aSize));
	}


	protected String readPascalString(int aSize) {

		if (mBufferPos >= mOffset + mBufferSize) {
			return "";
		}

		// Reads the one-byte length prefix plus the full aSize-byte field, so the cursor always
		// moves aSize + 1.
		byte[] bytes = readBytes(aSize + 1);
		if (bytes.length == 0) {
			return "";
		}
		// The prefix selects the text bytes: prefix 3 takes bytes 1..3. A prefix past the field
		// makes copyOfRange pad with zeros, which trim then drops.
		byte[] format_bytes = Arrays.copyOfRange(bytes, 1, (bytes[0] & 0xff) + 1);
		String result = "";
		try {
			result = new String(format_bytes, "windows-1251").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	protected void writePascalString(String aValue, int aSize) {
		byte[] bytes = new byte[0];
		try {
			bytes = aValue != null ? aValue.getBytes("windows-1251") : new byte[0];
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The field body is always aSize bytes, cut or zero-padded.
		byte[] padded = Arrays.copyOf(bytes, aSize);
		
		// в префикс длины пишется длина исходной строки
		writeRawU8(bytes.length);
		// Writes the body after the prefix, giving aSize + 1 bytes in all.
		writeBytes(padded);
	}


	protected String readUTFString() {
		if (mBufferPos >= mOffset + mBufferSize) {
			return "";
		}
		// The 16-bit prefix counts chars, not bytes; each char takes 2 bytes.
		int size = readRawLittleEndian16();

		byte[] bytes = readBytes(size * 2);
		String result = bytesToStringUTFCustom(bytes).trim();
		return result;
	}

	protected String readUTFString(int aSize) {        

		if (mBufferPos >= mOffset + mBufferSize) {
			return "";
		}
		// A zero or negative size reads nothing and leaves the cursor in place.
		if (aSize <= 0) {
			return "";
		}

		byte[] bytes = readBytes(aSize * 2);
		String result = bytesToStringUTFCustom(bytes).trim();
		return result;	        
		
	}

	
	protected int sizeUTFString(String aValue) {
		int length = aValue != null ? aValue.length() : 0;
		// Matches writeUTFString(String): "ab" takes 2 + 4 = 6 bytes. It does not apply the 0xffff
		// cap.
		return 2 + length * 2; 
	}
	
	protected void writeUTFString(String aValue) {
		int length = aValue != null ? aValue.length() : 0;
		
		// Caps the count so it fits the 16-bit prefix.
		length = Math.min(length, 0xffff);
		
		writeRawLittleEndian16(length);
		if (aValue != null) {
			// Writes exactly length * 2 bytes, so a capped string is cut to 0xffff chars.
			writeBytes(Arrays.copyOf(stringToBytesUTFCustom(aValue), length * 2));
		}
		
	}

	protected void writeUTFString(String aValue, int aSize) {
		
		if (aValue == null) {
			// A null value still fills the field with aSize * 2 zero bytes, keeping later fields
			// in place.
			writeBytes(new byte[aSize * 2]);
			return;
		}
		
		byte[] bytes = stringToBytesUTFCustom(aValue);
		writeBytes(Arrays.copyOf(bytes, aSize * 2));
	}
	
	
	protected static String bytesToStringUTFCustom(byte[] bytes) {
		char[] buffer = new char[bytes.length >> 1];
		for(int i = 0; i < buffer.length; i++) {
			int bpos = i << 1;
			// High byte first: bytes 0x00, 0x41 give 'A'. An odd trailing byte is ignored by the
			// length >> 1.
			char c = (char)(((bytes[bpos]&0x00FF)<<8) + (bytes[bpos+1]&0x00FF));
			buffer[i] = c;
		}
		return new String(buffer);
	}

	protected static byte[] stringToBytesUTFCustom(String str) {
		char[] buffer = str.toCharArray();
		byte[] b = new byte[buffer.length << 1];
		for(int i = 0; i < buffer.length; i++) {
			int bpos = i << 1;
			char c = buffer[i];
			// High byte first, the reverse of the little-endian number helpers.
			b[bpos] = (byte)((c&0xFF00)>>8);
			b[bpos + 1] = (byte)(c & 0xFF);
		}
		return b;
	}
	
	
	/**
	 * Each element is checked on its own, so once bytes run out the remaining elements are 0.
	 */
	protected int[] readLittleEndians16(int aSize) {
		int[] result = new int[aSize];
		for (int i = 0; i < aSize; i++) {
			result[i] = readRawLittleEndian16();
		}
		return result;
	}
	

	protected void writeLittleEndians16(int[] aValue, int aSize) {
		if (aValue == null) {
			// A null array writes aSize zero values; otherwise aValue must hold at least aSize
			// elements.
			writeBytes(new byte[aSize * 2]);
		} else {
			for (int i = 0; i < aSize; i++) {
				writeRawLittleEndian16(aValue[i]);
			}
		}
	}
	
	protected int[] readLittleEndians32(int aSize) {
		int[] result = new int[aSize];
		for (int i = 0; i < aSize; i++) {
			// The int cast keeps the low 32 bits, so values above Integer.MAX_VALUE become
			// negative.
			result[i] = (int)readRawLittleEndian32();
		}
		return result;
	}
	

	protected void writeLittleEndians32(int[] aValue, int aSize) {
		if (aValue == null) {
			writeBytes(new byte[aSize * 4]);
		} else {
			for (int i = 0; i < aSize; i++) {
				writeRawLittleEndian32(aValue[i]);
			}
		}
	}
	
	
	/**
	 * Layout: day byte, month byte, year as 16-bit little-endian, read as UTC midnight.
	 */
	protected Date readDate() {
		if (mBufferPos >= mOffset + mBufferSize) {
			// Returns the epoch, not the current time as the other date readers do.
			return new Date(0);
		}
		int day = readRawU8();
		int month = readRawU8();
		int year = readRawLittleEndian16();
		
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.set(Calendar.ZONE_OFFSET, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1); // месяц 0..11
		calendar.set(Calendar.DAY_OF_MONTH, day);
		// Calendar is lenient by default, so out-of-range fields roll over: day 31 of month 2
		// becomes a March date.
		return calendar.getTime();
	}
	
	/**
	 * A null value writes four zero bytes.
	 */
	protected void writeDate(Date aValue) {
		int day = 0;
		int month = 0;
		int year = 0;
		
		if (aValue != null) {
			// Uses UTC so the written day matches what readDate rebuilds.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.setTime(aValue);
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH) + 1; // месяц 0..11
			day = calendar.get(Calendar.DAY_OF_MONTH);
		}

		writeRawU8(day);
		writeRawU8(month);
		writeRawLittleEndian16(year);
	}


	/**
	 * Reads hour, minute and second bytes in the default time zone; the date part stays the local
	 * calendar day of the epoch.
	 */
	protected Date readTime() {
		if (mBufferPos >= mOffset + mBufferSize) {
			// Returns the current time when no bytes remain.
			return new Date();
		}
		int hour = readRawU8();
		int minute = readRawU8();
		int second = readRawU8();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(0);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		return calendar.getTime();
	}        	
	
	/**
	 * Layout: 4-byte date, then hour, minute, second and a one-byte millisecond, 8 bytes in all,
	 * in the default time zone.
	 */
	protected Date readDateTime() {
		if (mBufferPos >= mOffset + mBufferSize) {
			return new Date();
		}
		int day = readRawU8();
		int month = readRawU8();
		int year = readRawLittleEndian16();
		int hour = readRawU8();
		int minute = readRawU8();
		int second = readRawU8();
		int millisecond = readRawU8();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(0);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1); // месяц 0..11
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, millisecond);
		return calendar.getTime();
	}
	
	/**
	 * A null value writes 8 zero bytes. The millisecond is masked to one byte, so 300 is stored as
	 * 44.
	 */
	protected void writeDateTime(Date aValue) {
		int day = 0;
		int month = 0;
		int year = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;
		int millisecond = 0;
		
		if (aValue != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(aValue);
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH) + 1; // месяц 0..11
			day = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			second = calendar.get(Calendar.SECOND);
			millisecond = calendar.get(Calendar.MILLISECOND);
		}

		writeRawU8(day);
		writeRawU8(month);
		writeRawLittleEndian16(year);
		writeRawU8(hour);
		writeRawU8(minute);
		writeRawU8(second);
		writeRawU8(millisecond);
	}
	
	
	/**
	 * 7-byte layout with no millisecond; setTimeInMillis(0) leaves milliseconds at 0.
	 */
	protected Date readDateTimeSec() {
		if (mBufferPos >= mOffset + mBufferSize) {
			return new Date();
		}
		int day = readRawU8();
		int month = readRawU8();
		int year = readRawLittleEndian16();
		int hour = readRawU8();
		int minute = readRawU8();
		int second = readRawU8();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(0);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1); // месяц 0..11
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		return calendar.getTime();
	}
	
	/**
	 * Writes the same 7 bytes readDateTimeSec reads, or 7 zero bytes for null.
	 */
	protected void writeDateTimeSec(Date aValue) {
		int day = 0;
		int month = 0;
		int year = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;
		
		if (aValue != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(aValue);
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH) + 1; // месяц 0..11
			day = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			second = calendar.get(Calendar.SECOND);
		}

		writeRawU8(day);
		writeRawU8(month);
		writeRawLittleEndian16(year);
		writeRawU8(hour);
		writeRawU8(minute);
		writeRawU8(second);
	}


	/**
	 * As readDateTime, but the millisecond is a 16-bit little-endian value, 9 bytes in all.
	 */
	protected Date readDateTimeMs() {
		if (mBufferPos >= mOffset + mBufferSize) {
			return new Date();
		}
		int day = readRawU8();
		int month = readRawU8();
		int year = readRawLittleEndian16();
		int hour = readRawU8();
		int minute = readRawU8();
		int second = readRawU8();
		int millisecond = readRawLittleEndian16();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(0);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1); // месяц 0..11
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, millisecond);
		return calendar.getTime();
	}

	/**
	 * A null value writes 9 zero bytes; the millisecond takes 2 bytes to match readDateTimeMs.
	 */
	protected void writeDateTimeMs(Date aValue) {
		int day = 0;
		int month = 0;
		int year = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;
		int millisecond = 0;
		
		if (aValue != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(aValue);
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH) + 1; // месяц 0..11
			day = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			second = calendar.get(Calendar.SECOND);
			millisecond = calendar.get(Calendar.MILLISECOND);
		}

		writeRawU8(day);
		writeRawU8(month);
		writeRawLittleEndian16(year);
		writeRawU8(hour);
		writeRawU8(minute);
		writeRawU8(second);
		writeRawLittleEndian16(millisecond);
	}

}
