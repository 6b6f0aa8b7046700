/*
 * Converts between wall-clock date-times and the byte layouts exchanged with Bluetooth devices.
 * The static builders each read the current local time through Calendar and pack it into a
 * protocol-specific array. They differ in year width, byte order and trailing bytes, and each
 * returns null if anything in its try block throws. In the other direction, the constructor stores
 * a received array and decodes its first seven bytes into year-to-second fields, a padded text
 * string and epoch seconds. formatTime and the decoder share TIME_FORMAT and DATE_FORMAT, so the
 * text they build is in the pattern the parser reads.
 */
package com.pridevan.plugin.ble.data;

import com.pridevan.plugin.ble.utils.HexUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class BTCurrentTime {

	/**
	 * Parses in the JVM default time zone, so the epoch seconds it yields depend on the device's
	 * zone setting; being static, one instance serves formatTime and every object's decoding.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	/**
	 * Produces text in DATE_FORMAT's pattern: the year unpadded and every other field zero-padded
	 * to two digits, so 7 minutes becomes 07.
	 */
	public static final String TIME_FORMAT = "%d/%02d/%02d %02d:%02d:%02d";
	/**
	 * Kept by reference as passed in; the constructor decodes it once, and later setData calls do
	 * not decode it again.
	 */
	private byte[] data;
	private int year;
	private int month;
	private int day;
	private int hours;
	private int minutes;
	private int seconds;
	/**
	 * Epoch seconds of the decoded local time; stays 0 if the built text could not be parsed.
	 */
	private long utc;
	/**
	 * Text built from the decoded fields with TIME_FORMAT.
	 */
	private String time;

	/**
	 * data must hold at least seven bytes: a null array fails in System.arraycopy, and a shorter
	 * array throws an index exception from parseCurrentTime out of this constructor.
	 */
	public BTCurrentTime(byte[] data) {
		this.setData(data);
		parseCurrentTime(data);
	}

	/**
	 * Same as the six-argument form with seconds fixed at 0.
	 */
	public static long formatTime(int year, int month, int day, int hours,
			int min) {
		return formatTime(year, month, day, hours, min, 0);
	}

	/**
	 * Builds text with TIME_FORMAT and parses it back, so month is 1-based here, not Calendar's
	 * 0-based value; since the parser is lenient by default, an out-of-range field such as month
	 * 13 rolls into the next year instead of failing.
	 */
	public static long formatTime(int year, int month, int day, int hours,
			int min, int seconds) {
		String time = String.format(TIME_FORMAT, year, month, day, hours, min,
				seconds);
		System.err.println("time >> " + time);

		try {
			// getTime is in milliseconds and dividing by 1000 truncates to whole seconds; because
			// the catch below returns 0, a 0 result may mean the parse failed.
			return DATE_FORMAT.parse(time).getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Builds 6 bytes from the current local time, or 5 when hasSecond is false: year minus 2000,
	 * month 1 to 12, day, hour 0 to 23, minute, then second. Every field is a single byte, so the
	 * buffer's byte order has no effect. Returns null if any step throws.
	 */
	public static byte[] getAojProtocolTime(boolean hasSecond){
                        /*
                        time   Hex   ---
                        byte1 :   data << year = year - 2000
                        byte2 :   data << month = month + 1
                        byte3 :   data << day = day
                        byte4 :   data << hour
                        byte5 :   data << minute
                        byte6 :   data << second
                         */
		Calendar calendar = Calendar.getInstance();
		try {
			// java.sql.Date extends java.util.Date, so Calendar.setTime accepts it and uses its
			// millisecond value.
			Date date = new Date(System.currentTimeMillis());
			calendar.setTime(date);
			// Subtracting 2000 keeps the year small enough for one byte; the cast keeps only the
			// low 8 bits of the result.
			int year = calendar.get(Calendar.YEAR) - 2000;
			// Calendar.MONTH counts from 0, so adding 1 gives the 1-to-12 month the byte layout
			// expects.
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hours =calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);

			if(hasSecond){
				ByteBuffer byteBuffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
				byteBuffer.put((byte) year);
				byteBuffer.put((byte) month);
				byteBuffer.put((byte) day);

				byteBuffer.put((byte) hours);
				byteBuffer.put((byte) minute);
				byteBuffer.put((byte) second);

				return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
			}else {
				ByteBuffer byteBuffer = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
				byteBuffer.put((byte) year);
				byteBuffer.put((byte) month);
				byteBuffer.put((byte) day);

				byteBuffer.put((byte) hours);
				byteBuffer.put((byte) minute);
				return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取当前系统设置时间
	 */
	public static byte[] getBpmSystemTime() {
                        /*
                        time   Hex   ---
                        byte1-2 : year (big endian)
                        byte3 :   month = month + 1
                        byte4 :   day
                        byte5 :   hour
                        byte6 :   minute
                        byte7 :   second
                        byte8 :   0x00
                         */
		Calendar calendar = Calendar.getInstance();
		try {
			Date date = new Date(System.currentTimeMillis());
			calendar.setTime(date);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hours =calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
			// The full year goes out as a big-endian short, high byte first; with the trailing
			// zero byte the result is 8 bytes.
			byteBuffer.putShort((short) year);
			byteBuffer.put((byte) month);
			byteBuffer.put((byte) day);

			byteBuffer.put((byte) hours);
			byteBuffer.put((byte) minute);
			byteBuffer.put((byte) second);
			byteBuffer.put((byte) 0x00);
			// Only 8 of the 20 allocated bytes are written; copying up to position() trims the
			// result to those 8.
			return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] getBpmTime(){
                        /*
                        time   Hex   ---
                        byte1-2 : year (big endian)
                        byte3 :   month = month + 1
                        byte4 :   day
                        byte5 :   hour
                        byte6 :   minute
                        byte7 :   second
                         */
		Calendar calendar = Calendar.getInstance();
		try {
			Date date = new Date(System.currentTimeMillis());
			calendar.setTime(date);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hours =calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
			byteBuffer.putShort((short) year);
			byteBuffer.put((byte) month);

			byteBuffer.put((byte) day);
			byteBuffer.put((byte) hours);
			byteBuffer.put((byte) minute);
			byteBuffer.put((byte) second);

			// Trims the 20-byte buffer to the 7 bytes written; the layout equals
			// getBpmSystemTime's without its trailing zero byte.
			return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 用于发送的cgm protocol
	 */
	public static byte[] getCgmProtocolTime(){
                        /*
                        time   Hex   ---
                        byte1-2 : year (big endian)
                        byte3 :   month = month + 1
                        byte4 :   day
                        byte5 :   hour
                        byte6 :   minute
                        byte7 :   second
                         */
		Calendar calendar = Calendar.getInstance();
		try {
			Date date = new Date(System.currentTimeMillis());
			calendar.setTime(date);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hours =calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			// Sized exactly for the 7 bytes written, so the copy below returns the whole buffer;
			// the content matches getBpmTime's.
			ByteBuffer byteBuffer = ByteBuffer.allocate(7).order(ByteOrder.BIG_ENDIAN);
			byteBuffer.putShort((short) year);
			byteBuffer.put((byte) month);

			byteBuffer.put((byte) day);
			byteBuffer.put((byte) hours);
			byteBuffer.put((byte) minute);
			byteBuffer.put((byte) second);
			return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());

		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取当前系统设置时间
	 */
	public static byte[] getCurrentTime() {
                        /*
                        time   Hex   ---
                        byte1-2 : year (little endian)
                        byte3 :   month = month + 1
                        byte4 :   day
                        byte5 :   hour
                        byte6 :   minute
                        byte7 :   second
                        byte8 :   weekday
                        byte9-10 : 0
                         */
		Calendar calendar = Calendar.getInstance();
		try {
			Date date = new Date(System.currentTimeMillis());
			calendar.setTime(date);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hours =calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 sends 0 for
			// Sunday and 6 for Saturday.
			int weekData = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			ByteBuffer byteBuffer = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
			// Little-endian here, so the year's low byte comes first, unlike the Bpm and Cgm
			// layouts.
			byteBuffer.putShort((short) year);
			byteBuffer.put((byte) month);

			byteBuffer.put((byte) day);
			byteBuffer.put((byte) hours);
			byteBuffer.put((byte) minute);
			byteBuffer.put((byte) second);
			byteBuffer.put((byte) weekData);
			// Two zero bytes fill the buffer to its full 10 bytes, so the copy returns all 10.
			byteBuffer.putShort((short) 0);
			return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());

		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取当前系统设置时间
	 */
	public static byte[] getSigCurrentTime() {
                        /*
                        时间time   Hex   ---
                        byte1-2 : year (little endian)
                        byte3 :   month = month + 1
                        byte4 :   day
                        byte5 :   hour
                        byte6 :   minute
                        byte7 :   second
                         */
		Calendar calendar = Calendar.getInstance();
		try {
			Date date = new Date(System.currentTimeMillis());
			calendar.setTime(date);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hours =calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			ByteBuffer byteBuffer = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putShort((short) year);
			byteBuffer.put((byte) month);

			byteBuffer.put((byte) day);
			byteBuffer.put((byte) hours);
			byteBuffer.put((byte) minute);
			byteBuffer.put((byte) second);

			// Writes the same seven fields as getCurrentTime without weekday or padding, so 7 of
			// the 10 allocated bytes are returned after trimming to position().
			return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Reads a fixed layout: bytes 0 and 1 go to HexUtils.readUInt16LE for the year, and bytes 2 to
	 * 6 each pass through HexUtils.bcdToDecimal for month, day, hour, minute and second; bytes
	 * after index 6 are ignored. The fields are then formatted and parsed to fill time and utc.
	 */
	private void parseCurrentTime(byte[] data) {
		byte[] temp = new byte[2];
		System.arraycopy(data, 0, temp, 0, 2);
		year = HexUtils.readUInt16LE(temp);
		month = HexUtils.bcdToDecimal(data[2]);
		day = HexUtils.bcdToDecimal(data[3]);
		hours = HexUtils.bcdToDecimal(data[4]);
		minutes = HexUtils.bcdToDecimal(data[5]);
		seconds = HexUtils.bcdToDecimal(data[6]);
		time = String.format(TIME_FORMAT, year, month, day, hours, minutes,
				seconds);

		try {
			// On a parse failure utc keeps its previous value, which during construction is the
			// default 0.
			utc = DATE_FORMAT.parse(time).getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return 返回data
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @return 返回day
	 */
	public int getDay() {
		return day;
	}

	/**
	 * @return 返回hours
	 */
	public int getHours() {
		return hours;
	}

	/**
	 * @return 返回minutes
	 */
	public int getMinutes() {
		return minutes;
	}

	/**
	 * @return 返回month
	 */
	public int getMonth() {
		return month;
	}

	/**
	 * @return 返回seconds
	 */
	public int getSeconds() {
		return seconds;
	}

	/**
	 * @return 返回time
	 */
	public String getTime() {
		return time;
	}

	/**
	 * @return 返回utc
	 */
	public long getUtc() {
		return utc;
	}

	/**
	 * @return 返回year
	 */
	public int getYear() {
		return year;
	}

	/**
	 * @param data $设置data
	 */
	public void setData(byte[] data) {
		// Only replaces the stored array; the decoded fields, time and utc are not recomputed.
		this.data = data;
	}

	/**
	 * @param day $设置day
	 */
	public void setDay(int day) {
		this.day = day;
	}

	/**
	 * @param hours $设置hours
	 */
	public void setHours(int hours) {
		this.hours = hours;
	}

	/**
	 * @param minutes $设置minutes
	 */
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	/**
	 * @param month $设置month
	 */
	public void setMonth(int month) {
		this.month = month;
	}

	/**
	 * @param seconds $设置seconds
	 */
	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	/**
	 * @param time $设置time
	 */
	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * @param utc $设置utc
	 */
	public void setUtc(long utc) {
		// Stored as given; nothing converts between utc, time and the numeric fields after
		// construction, so setters can leave them disagreeing.
		this.utc = utc;
	}

	/**
	 * @param year $设置year
	 */
	public void setYear(int year) {
		this.year = year;
	}

	@Override
	public String toString() {
		// Reports the decoded fields and text but not the raw data array.
		return "CurrentTime [year=" + year + ", month=" + month + ", day="
				+ day + ", hours=" + hours + ", minutes=" + minutes
				+ ", seconds=" + seconds + ", utc=" + utc + ", time=" + time
				+ "]";
	}

}
