/*
 * Static helpers that turn bytes into uppercase two-digit hex text and hex text back into bytes,
 * compute an MD5 hex digest and an 8-bit sum checksum, make random numbers and strings, round to
 * two decimals, count day differences, and parse or format dates. Every byte-to-hex method goes
 * through byteToString, which masks the byte to 0..255 with byteToInt and indexes strDigits. The
 * class keeps no mutable state: each date method builds its own SimpleDateFormat per call, and the
 * four *Common formatters read their pattern from the app's string resources through
 * MyApplication's context.
 */
package com.alvevel.tools;

import android.annotation.SuppressLint;

import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

/**
 * 针对byte的转换
 */

@SuppressLint("SimpleDateFormat")
public class DataUtils {
	
	/**
	 * Indexed by a nibble value 0..15, so the digits come out uppercase already.
	 */
	private static String[] strDigits = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};

    public static String byteToIntString(byte b){
        return String.valueOf(byteToInt(b));
    }

    private static String byteToString(byte b){
        int i = byteToInt(b);
        // Splits the unsigned value into a high and a low nibble, always giving two characters:
        // byte -1 becomes 255, 255/16 = 15 and 255%16 = 15, so "FF"; 0x0A gives 0 and 10, so "0A".
        int h = i/16;
        int l = i%16;
        return strDigits[h]+strDigits[l];
    }

    public static String intToHexString(int i){
        return Integer.toHexString(i);
    }

    public static String LongStringToHexString(String s){
        // A null or empty string gives null; a non-numeric string makes Long.valueOf throw
        // NumberFormatException.
        if(s != null && s.length() != 0){
            String hexString = Long.toHexString(Long.valueOf(s));
            hexString =  hexString.toUpperCase();
            // A leading zero is added to reach an even length so the text splits into whole bytes:
            // "256" gives "100", padded to "0100", while "255" gives "FF".
            if(hexString.length()%2 == 1){
                hexString = "0"+hexString;
            }
            return hexString;
        }
        return null;
    }

	@SuppressLint("DefaultLocale")
	public static String byteToHexString(byte[] b){
		StringBuilder builder = new StringBuilder();
        for (byte aB : b) {
            builder.append(byteToString(aB).toUpperCase());
        }
		return builder.toString();
	}

    @SuppressLint("DefaultLocale")
    public static String byteToHexBackString(byte[] data, int start, int end){
        StringBuilder builder = new StringBuilder();
        // Covers data[start..end) from the last byte down to the first: data {0x01,0x02,0x03} with
        // start 0 and end 3 gives "030201"; end must not exceed data.length.
        for(int i=0; i<(end - start); i++){
            builder.append(byteToString(data[end - 1 - i]).toUpperCase());
        }
        return builder.toString();
    }
	
	@SuppressLint("DefaultLocale")
	public static String byteToHexFrontString(byte[] data, int start, int end){
		StringBuilder builder = new StringBuilder();
        // Same range as byteToHexBackString but in order, so the same example gives "010203".
        for(int i=0; i<(end - start); i++){
            builder.append(byteToString(data[start + i]).toUpperCase());
        }
        return builder.toString();
	}

	public static String GetMD5Code(String b){
		// A null input comes back as null, and if MD5 is unavailable the input string itself is
		// returned instead of a digest.
		String md5Code = b;
		if(b != null){
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				// getBytes uses the platform default charset; the 16-byte digest becomes 32 hex
				// characters.
				byte[] result = md.digest(b.getBytes());
				md5Code = byteToHexString(result);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
        return md5Code;
	}

	private static byte uniteBytes(byte src0, byte src1) {
		// Each argument is one ASCII hex character; Byte.decode of "0x" plus that character gives
		// 0..15 for upper or lower case, and any other character throws NumberFormatException. The
		// high nibble is shifted left 4 and XORed with the low one, whose bits never overlap:
		// '3','A' gives 0x30 ^ 0x0A = 0x3A.
		return (byte)((byte)(Byte.decode("0x" + new String(new byte[]{src0})).byteValue() << 4) ^ Byte.decode("0x" + new String(new byte[]{src1})).byteValue());
	}

	public static byte HexStringTo2Bytes(String data){
		// Only the first two characters count, so "7F01" gives 0x7F; fewer than two characters
		// throw ArrayIndexOutOfBoundsException.
		byte[] buytes = data.getBytes();
		
		return uniteBytes(buytes[0], buytes[1]);
	}

    public static byte[] HexStringToArrayBytes(String data){
        byte[] ret = new byte[data.length()/2];
        byte[] buytes = data.getBytes();
        int size = buytes.length;
        // Pairs are taken in order: "0A1B" gives {0x0A, 0x1B}; with an odd length the last
        // character is ignored.
        for(int i=0; i<(size/2); i++){
            ret[i] = uniteBytes(buytes[i*2], buytes[i*2+1]);
        }

        return ret;
    }

    /**
     * 按倒序把十六进制字符串转换为字节数组
     */
    public static byte[] HexStringToBackArrayBytes(String data){
        byte[] ret = new byte[data.length()/2];
        byte[] buytes = data.getBytes();
        // Pairs are taken from the end while each pair keeps its own order: "0A1B" gives {0x1B,
        // 0x0A}; with an odd length the first character is the one ignored, so "ABC" gives {0xBC}.
        for(int i=0; i<(buytes.length/2); i++){
            ret[i] = uniteBytes(buytes[buytes.length - i*2 - 2], buytes[buytes.length - i*2 - 1]);
        }
        return ret;
    }
	
	/**
	 * 前count个字节的累加和，取低8位
	 */
	public static byte SumCheckSum(byte[] dest, int count){
        int lChecksum = 0;
        // Bytes are added as signed values, yet the low 8 bits equal the unsigned sum mod 256:
        // {0x80, 0x90} adds -128 and -112 to -240, and -240 & 0xFF is 0x10, the low byte of 0x110.
        // count must not exceed dest.length.
        for (int i = 0; i < count; i++)
            lChecksum += dest[i];
        return (byte)(lChecksum&0xff);
	}

    private static int byteToInt(byte b) {
        //Java 总是把 byte 当做有符处理；我们可以通过将其和 0xFF进行二进制与得到它的无符值
        return b & 0xFF;
    }
	/**
	 * 
	 * @param min:产生随机数的最小值
	 * @param max:产生随机数的最大值
	 * @return:指定范围的随机数
	 */
	public static int radom(int min, int max){
		Random rdm = new Random();
		// Both ends are inclusive: min 1 and max 6 call nextInt(6), giving 0..5, shifted to 1..6;
		// max below min makes nextInt throw IllegalArgumentException.
		int val = rdm.nextInt(max - min + 1) + min;
		return val;
	}

	public static String getRandomNumeric(int length) {
    	StringBuilder builder = new StringBuilder();
        char[] array = "0123456789".toCharArray();
        for(int i=0; i<length; i++){
        	// Math.random() stays below 1, so the index stays within 0..9; leading zeros can occur
        	// and length 0 gives "".
        	builder.append(array[(int)(Math.random()*array.length)]);
        }
		return builder.toString();
	}
	
	/**
	 * 产生字母和数字的字符串
	 * 
	 * @param length
	 *            产生字符串的长度
	 * @return
	 */
	public static String getRandomString(int length) {
		String val;
		Random random = new Random();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < length; i++) {
			// 62 is the alphabet length, 26 lower plus 26 upper letters plus 10 digits, so every
			// character can be picked.
			int index = random.nextInt(62);
			buffer.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(index));
		}
		val = buffer.toString();
		return val;
	}
	/**
	 * 保留float型的小数部分两位
	 * @param val
	 * @return
	 */
	public static float getFloat(float val){
		// new BigDecimal(float) takes the float's exact binary value and HALF_UP is applied to
		// that: 3.14159f becomes 3.14, then floatValue returns the nearest float to 3.14.
		BigDecimal bigDecimal = new BigDecimal(val);
		bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
		return bigDecimal.floatValue();
	}

    public static double getDouble(double val){
        BigDecimal bigDecimal = new BigDecimal(val).setScale(2,BigDecimal.ROUND_HALF_UP);
        return bigDecimal.doubleValue();
    }

    /**
     * 获取相间的天数
     * @param date1
     * @param date2
     * @return
     */
    public static int differentDays(Date date1,Date date2)
    {
        // Counts calendar days between the dates by day-of-year numbers in the device time zone,
        // so the time of day plays no part.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        int day2 = cal2.get(Calendar.DAY_OF_YEAR);

        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);
        if(year1 != year2)   //不同年
        {
            int timeDistance = 0 ;
            // Adds the length of each year from year1 up to year2 - 1, then corrects by the
            // day-of-year difference: day 365 of a common year to day 1 of the next gives 365 + (1
            // - 365) = 1.
            for(int i = year1 ; i < year2 ; i ++)
            {
                // Gregorian leap rule: 2000 is a leap year, 1900 is not.
                if(i%4==0 && i%100!=0 || i%400==0)    //闰年
                {
                    timeDistance += 366;
                }
                else    //不是闰年
                {
                    timeDistance += 365;
                }
            }

            return timeDistance + (day2-day1) ;
        }
        else    //同一年
        {
            System.out.println("判断day2 - day1 : " + (day2-day1));
            return day2-day1;
        }
    }

    public static Date getShortDate(String strDate){
        // Expects ten digits, two each for year, month, day, hour and minute, read in the device
        // time zone; SimpleDateFormat places a two-digit year within 80 years before and 20 after
        // the current time.
        SimpleDateFormat fmt = new SimpleDateFormat("yyMMddHHmm");
        Date date = null;
        try {
            date = fmt.parse(strDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }
	/**
	 * 参数的日期格式必须和参考日期相一
	 * @param strDate
	 * @return
	 */
	public static Date getShortDateTime(String strDate){
		SimpleDateFormat fmt = new SimpleDateFormat("yyMMddHHmmss");
		Date date = null;
		try {
			date = fmt.parse(strDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	public static Date getDateTime(String strDate){
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = fmt.parse(strDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	public static Date getDatetimeFormat(String strDate){
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Reads the text as UTC+8 whatever the device zone is, while getDateTime uses the device
		// zone, so the same string can give different instants.
		fmt.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		Date date = null;
		try {
			date = fmt.parse(strDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	public static String getShortDatetimeStr(Date date){
		// Formatting uses the device default time zone; a null date throws.
		SimpleDateFormat fmt = new SimpleDateFormat("yyMMddHHmmss");
		return fmt.format(date);
	}
    public static String getShortDatetimeStrmm(Date date){
        SimpleDateFormat fmt = new SimpleDateFormat("yyMMddHHmm");
        return fmt.format(date);
    }

	public static String getDatetimeStr(Date date){
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return fmt.format(date);
	}

	public static String getDatetimeShortYear(Date date){
		SimpleDateFormat fmt = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		return fmt.format(date);
	}

	public static String getDateTimeShortYearCommon(Date date){
		// The pattern comes from a string resource and can change with the app language;
		// MyApplication.getContext() must already return a context. The three formatters below
		// work the same way.
		SimpleDateFormat fmt = new SimpleDateFormat(MyApplication.getContext().getResources().getString(R.string.datetimeshortyear));
		return fmt.format(date);
	}
    public static String getDateTimeCommon(Date date){
        SimpleDateFormat fmt = new SimpleDateFormat(MyApplication.getContext().getResources().getString(R.string.datetime));
        return fmt.format(date);
    }
    public static String getDatetimeStrmmCommon(Date date){
        SimpleDateFormat fmt = new SimpleDateFormat(MyApplication.getContext().getResources().getString(R.string.datetimestrmm));
        return fmt.format(date);
    }

	public static String getDateStrCommon(Date date){
		SimpleDateFormat fmt = new SimpleDateFormat(MyApplication.getContext().getResources().getString(R.string.datestr));
		return fmt.format(date);
	}

	public static String getDateStr(Date date){
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		return fmt.format(date);
	}

	public static String getTimeStr(Date date){
		SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
		return fmt.format(date);
	}
	
}
