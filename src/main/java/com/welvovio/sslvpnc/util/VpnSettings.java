/*
 * Stores the app's settings in SharedPreferences, each value encrypted by a CipherSession,
 * Base64-encoded, and paired with a key+"_size" entry holding its plaintext byte length.
 * putSecurePref writes through encryptString, and getDecryptedPref reads back through
 * decryptString. Typed getters turn empty results into defaults and map setting names to
 * CipherType and KeySize values. init must run before any write, because the editor and the cipher
 * are prepared there. The remaining helpers convert between bytes, hex text, IP addresses and
 * checksums, and getVpnKey and getDeviceIdentifier build on them.
 */
package com.welvovio.sslvpnc.util;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.widget.Spinner;
import android.widget.Toast;

import com.welvovio.sslvpnc.b.CipherSession;
import com.welvovio.sslvpnc.a.CipherType;
import com.welvovio.sslvpnc.a.KeySize;
import com.welvovio.sslvpnc.d.VpnLogHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * <pre>
 * VPN 설정을 관리하는 클래스
 * </pre>
 */
public class VpnSettings
{
	/**
	 * Assigned only by init. Reads made before init throw a NullPointerException inside
	 * getDecryptedPref, which is caught and gives "", so each getter falls back to its default.
	 */
	private static SharedPreferences prefs;
	/**
	 * A single editor taken in init and shared by every write. Each write commits on its own.
	 */
	private static SharedPreferences.Editor prefsEditor;

	public static final byte[] initVector = { (byte) 0xda, (byte) 0x93 };

	/**
	 * Opened by the first initDatabase call and kept for the rest of the process.
	 */
	private static SQLiteDatabase database = null;

	public static Toast toast;
	public static String userId = "";

	private final static char[] hexDigits = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46 };

	public static short protocolVersion = 1;

	public static short packetId;

	public static File logFile;

	public static String dhcpIp = "";

	private static String macAddress;
	private static String deviceId;

	private static String cachedValue = "";

	/** vpnKey 설정값의 UTF-8 바이트 길이 */
	private static int vpnKeyLength = 0;

	/** 설정값 암복호화에 사용하는 암호 */
	private static CipherSession cipher = new CipherSession();

	private static final String[] sizeUnits = new String[] { "", "K", "M", "G", "T", "P", "E" };

	/**
	 * <pre>
	 * 사용 가능한 스토리지 용량을 반환한다.
	 * </pre>
	 * @return long 사용 가능한 스토리지 용량 (바이트 단위)
	 */
	@SuppressWarnings("deprecation")
	public static long getAvailableStorage()
	{
		File dataDir = Environment.getDataDirectory();
		StatFs stat = new StatFs(dataDir.getPath());
		long blockSize = stat.getBlockSize();
		long availBlocks = stat.getAvailableBlocks();
		// Available space is the free block count times the block size, e.g. 1000 blocks of 4096
		// bytes give 4096000.
		return availBlocks * blockSize;
	}

	/**
	 * <pre>
	 * 전체 스토리지 용량을 반환한다.
	 * </pre>
	 * @return long 전체 스토리지 용량 (바이트 단위)
	 */
	@SuppressWarnings("deprecation")
	public static long getTotalStorage()
	{
		File dataDir = Environment.getDataDirectory();
		StatFs stat = new StatFs(dataDir.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		// Same product as getAvailableStorage, but over every block of the data partition.
		return totalBlocks * blockSize;
	}

	/**
	 * <pre>
	 * 바이트char 값을 헥스 숫자로 변환한다.
	 * </pre>
	 * @param c 바이트char 값
	 * @return int 헥스 데이터 값
	 */
	private static int hexCharToInt(char c)
	{
		int result = 0;

		// Both letter cases are accepted. Any other character throws, so hexToBytes stops at the
		// first bad digit.
		if (c >= '0' && c <= '9')
		{
			result = c - '0';
		}
		else if (c >= 'A' && c <= 'F')
		{
			result = c - 'A' + 10;
		}
		else if (c >= 'a' && c <= 'f')
		{
			result = c - 'a' + 10;
		}
		else
		{
			throw new RuntimeException("Invalid hex char '" + c + "'");
		}
		return result;
	}

	/**
	 * Tries units from the largest down and takes the first whose power of 1024 the size strictly
	 * exceeds. For example, 1536 exceeds 1024^1, so it prints 1536/1024 as "1.5 K". Exactly 1024
	 * is not greater and falls through to the plain "1024", as do zero and negative sizes.
	 */
	public static String formatSize(long size)
	{
		for (int i = sizeUnits.length - 1; i > 0; i--)
		{
			double threshold = Math.pow(1024, i);
			if (size > threshold)
			{
				return String.format("%3.1f %s", Double.valueOf(size / threshold), sizeUnits[i]);
			}
		}
		return Long.toString(size);
	}

	/**
	 * <pre>
	 * 지정한 설정 항목의 값을 복호화하여 반환한다.
	 * </pre>
	 * @param key 설정 항목 키
	 * @return String 설정 항목의 값
	 */
	public static String getDecryptedPref(String key)
	{
		try
		{
			// The ciphertext and its stored byte length travel together. An unset key yields ""
			// and returns at once. Any failure, such as a read before init or bad Base64, also
			// ends in "".
			return decryptString(prefs.getString(key, ""), prefs.getInt(key + "_size", 0));
		} catch (Exception e)
		{
			// 읽기에 실패하면 빈 문자열을 반환한다.
		}
		return "";
	}

	/**
	 * <pre>
	 * IP 주소 byte[]를 문자열 형태로 반환한다.
	 * </pre>
	 * @param address IP 주소의 byte[]
	 * @return String IP 주소
	 */
	public static String bytesToIpAddress(byte[] address) throws UnknownHostException
	{
		// getByAddress does no lookup. It takes a 4- or 16-byte array and throws
		// UnknownHostException for any other length.
		return InetAddress.getByAddress(address).getHostAddress();
	}

	/**
	 * <pre>
	 * 바이트 배열을 헥스 문자열로 변환한다.
	 * </pre>
	 * @param buf 바이트 배열
	 * @return String 데이터 문자열
	 */
	public static String toHex(byte[] buf, int off, int len)
	{
		char[] result = new char[len * 2];
		int pos = 0;
		// Each byte yields two characters, high nibble first. The >>> promotes the byte to a
		// sign-extended int, and the 0xf mask keeps only the high nibble, so byte 0xAB indexes
		// hexDigits at 10 and then 11.
		for (int i = off; i < off + len; i++)
		{
			byte b = buf[i];
			result[pos++] = hexDigits[0xf & (b >>> 4)];
			result[pos++] = hexDigits[0xf & b];
		}
		return new String(result);
	}

	/**
	 * Must precede putSecurePref, markConnected and markDisconnected, which use the editor created
	 * here. The settings cipher is fixed to AES with a 256-bit key, whatever the encryptionType
	 * setting says.
	 */
	public static void init(SharedPreferences sharedPrefs, Toast pToast)
	{
		prefs = sharedPrefs;
		prefsEditor = prefs.edit();
		cipher.init(CipherType.AES, KeySize.KEY_256);
		toast = pToast;
	}

	public static void saveSpinnerValue(Spinner spinner, String key, boolean staged)
	{
		// Saves the selected item's toString text, which selectSpinnerItem later compares against.
		putSecurePref(key, spinner.getSelectedItem().toString(), staged);
	}

	public static void initDatabase(VpnLogHelper helper)
	{
		// Only the first helper's database is kept; later calls do nothing.
		if (database == null)
		{
			database = helper.getWritableDatabase();
		}
	}

	/**
	 * <pre>
	 * 로그를 데이터 베이스에 기록한다.
	 * </pre>
	 * @param msg 로그 메세지
	 * @param error 에러 번호
	 */
	public static void writeLog(String msg, int error)
	{
		if (!"kt".equals("kt"))
		{
			long logFileSize = VpnSettings.getLogFileSize().longValue();
			long logSize = VpnSettings.getLogSize().longValue() * 1048576;
			if (logSize > 0)
			{
				long utilization = 100 * logFileSize / logSize;
				if (utilization >= 90)
				{
					toast.setText("로그 사이즈가 설정된 용량의 90%를 넘었습니다.");
					toast.show();
				}
				if (utilization >= 99)
				{
					toast.setText("로그 사이즈가 설정된 용량의 99%를 넘었습니다.제일 오래된 로그부터 삭제합니다.");
					toast.show();
					database.execSQL("DELETE FROM vpn_log_t WHERE ROWID IN (SELECT ROWID FROM vpn_log_t ORDER BY ROWID ASC LIMIT 1);");
				}
				ContentValues values = new ContentValues();
				String time = String.valueOf(System.currentTimeMillis());
				String time_sec = time.substring(0, time.length() - 3);
				String time_ms = time.substring(time.length() - 3, time.length());
				values.put("time", Long.valueOf(time_sec));
				values.put("time_ms", Long.valueOf(time_ms));
				values.put("sip", VpnSettings.getVpnServerAddr());
				values.put("aip", VpnSettings.getAuthServerAddr());
				values.put("dhcpip", VpnSettings.dhcpIp);
				values.put("error", Integer.valueOf(error));
				values.put("uid", userId);
				values.put("msg", msg);
				database.insert("vpn_log_t", null, values);
			}
		}
	}

	/**
	 * <pre>
	 * 복호화된 환경 설정 값에 해당하는 항목을 스피너에 선택 상태로 지정한다.
	 * </pre>
	 * @param key 설정 항목의 키
	 * @param spinner 항목이 포함된 스피너
	 */
	public static void selectSpinnerItem(String key, Spinner spinner)
	{
		String currentValue = VpnSettings.getDecryptedPref(key);
		// The loop does not stop at a match, so the last matching position wins. With no match,
		// the spinner's selection is left unchanged.
		for (int i = 0; i < spinner.getCount(); ++i)
		{
			String itemValue = spinner.getItemAtPosition(i).toString();
			if (itemValue.equals(currentValue))
			{
				spinner.setSelection(i);
			}
		}
	}

	/**
	 * When staged and the value differs, the change is logged before overwriting, with the old
	 * value read first and vpnKey masked. Then the byte length goes under key+"_size", the
	 * ciphertext goes under key, and both are committed.
	 */
	public static void putSecurePref(String key, String value, boolean staged)
	{
		if (staged && !getDecryptedPref(key).equals(value))
		{
			if (key.equals("vpnKey"))
			{
				writeLog(key + "설정값이 ******** 에서 ******** 으로 변경", 0);
			}
			else
			{
				writeLog(key + "설정값이 " + getDecryptedPref(key) + "에서 " + value + "으로 변경", 0);
			}
		}
		// Counts UTF-8 bytes, not characters, so "abc" stores 3 and a Hangul syllable stores 3.
		// decryptString uses this count to strip padding.
		prefsEditor.putInt(key + "_size", value.getBytes(Charset.forName("UTF-8")).length);
		prefsEditor.putString(key, encryptString(value));
		// commit writes synchronously, so an immediate getDecryptedPref sees the new value.
		prefsEditor.commit();
	}

	public static boolean isConnected()
	{
		// The connection flag is a plain boolean, stored outside the cipher.
		return prefs.getBoolean("connected", false);
	}

	/**
	 * <pre>
	 * 지정한 암호 문자열을 해독하여 반환한다.
	 * </pre>
	 * @param source 암호화된 Base64 문자열
	 * @param size 데이터 크기
	 * @return String 평문 문자열
	 */
	private static String decryptString(String source, int size)
	{
		String result;
		// An empty stored string short-circuits, so unset keys never reach Base64 or the cipher.
		if (source.equals(""))
		{
			result = "";
		}
		else
		{
			byte[] data = Base64.decode(source, Base64.DEFAULT);
			data = cipher.decrypt(data, data.length);
			/* 패스워드 길이가 16바이트 보다 작으면 padding 된 길이만큼 성공하므로
			 * 패스워드 길이만큼 리턴하도록 한다.
			 */
			if (size < 16)
			{
				// Values under 16 bytes were zero-padded to 16 by encryptString. For "abc" with
				// size 3, the decrypted 16 bytes are cut to the first 3. Values of 16 bytes or
				// more were not padded and are used as decrypted.
				ByteBuffer bb = ByteBuffer.allocate(data.length);
				bb.put(data);
				bb.position(0);
				bb.limit(size);
				byte[] dst = new byte[size];
				bb.get(dst);
				data = dst;
			}
			try
			{
				result = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				result = "";
			}
		}
		return result;
	}

	public static short bytesToShort(byte[] data)
	{
		// Reads the first two bytes big-endian. The high byte's sign extension is dropped by the
		// short cast, and the low byte is masked so its sign bits cannot spread. So {0x01,0x02}
		// gives 258 and {0xFF,0xFE} gives -2.
		return (short) ((((int) data[0] << 8) | ((int) data[1] & 0xff)));
	}

	public static void markConnected()
	{
		prefsEditor.putBoolean("connected", true);
		prefsEditor.commit();
	}

	/**
	 * <pre>
	 * 지정한 IP 주소를 byte[] 형태로 반환한다.
	 * </pre>
	 * @param ip IP 주소
	 * @return byte[] IP 주소의 byte[]
	 */
	public static byte[] ipToBytes(String ip)
	{
		String[] ipArr = ip.split("\\.");
		// Each decimal octet is cast to byte, so 192 becomes -64 with the same bits. Fewer than
		// four parts throws ArrayIndexOutOfBoundsException, parts past the fourth are ignored, and
		// non-digits throw NumberFormatException.
		return new byte[] { (byte) (int) Integer.valueOf(ipArr[0]), (byte) (int) Integer.valueOf(ipArr[1]), (byte) (int) Integer.valueOf(ipArr[2]),
				(byte) (int) Integer.valueOf(ipArr[3]) };
	}

	public static int bytesToInt(byte[] data)
	{
		// BigInteger reads the array as big-endian two's complement, and intValue keeps the low 32
		// bits. So {0x01,0x00} gives 256 and {0xFF} gives -1. Leading bytes beyond four are lost,
		// and an empty array throws NumberFormatException.
		BigInteger bigInt = new BigInteger(data);
		return bigInt.intValue();
	}

	/**
	 * <pre>
	 * 문자열이 헥스 문자로만 이루어졌는지 판단하여 결과를 반환한다.
	 * </pre>
	 * @param value 문자열
	 * @return Boolean 헥스 문자열인 경우 true
	 */
	public static Boolean isHexString(String value)
	{
		boolean isHex = true;
		// Lowercasing first accepts either case. An empty string gives true, because the loop
		// never runs.
		for (char c : value.toLowerCase().toCharArray())
		{
			if (c == '0' || c == '1' || c == '2' || c == '3' || c == '4' || c == '5' || c == '6' || c == '7' || c == '8' || c == '9' || c == 'a' || c == 'b' || c == 'c' || c == 'd' || c == 'e' || c == 'f')
			{

			}
			else
			{
				isHex = false;
			}
		}
		return isHex;
	}

	public static void markDisconnected()
	{
		prefsEditor.putBoolean("connected", false);
		prefsEditor.commit();
	}

	/**
	 * <pre>
	 * 로그 정책 용량을 long 형태로 반환한다.
	 * </pre>
	 * @return Long 용량 (MB 단위)
	 */
	public static Long getLogSize()
	{
		// The value is in megabytes, defaulting to 10. Stored text that is not a number makes
		// Long.valueOf throw NumberFormatException.
		String logSize = getDecryptedPref("logSize");
		if (logSize.equals(""))
		{
			return Long.valueOf(10);
		}
		return Long.valueOf(logSize);
	}

	/**
	 * <pre>
	 * 지정한 문자열을 2자리 바이트 순서로 역순으로 나열하도록 한다.
	 * </pre>
	 * @param data 데이터 문자열
	 * @return String 교환된 데이터 문자열
	 */
	public static String reverseHexPairs(String data)
	{
		String temp = "";
		// Takes two-character pairs from the end, so "a1b2c3" becomes "c3b2a1". Input must have
		// even length: with odd length, the last substring starts at -1 and throws.
		for (int j = 0; j < data.length(); j += 2)
		{
			temp = temp + data.substring(data.length() - j - 2, data.length() - j);
		}
		return temp;
	}

	public static String bytesToHex(byte[] data)
	{
		// Null or empty input returns null rather than "".
		if (data == null || data.length == 0)
		{
			return null;
		}
		else
		{
			StringBuffer strbuf = new StringBuffer(data.length * 2);
			int len = data.length;

			for (int i = 0; i < len; i++)
			{

				// Long.toString in base 16 drops the leading zero, so values below 0x10 are
				// padded, e.g. 0x0A becomes "0a". Output is lowercase.
				if (((int) data[i] & 0xff) < 0x10)
				{
					strbuf.append("0");
				}

				strbuf.append(Long.toString((int) data[i] & 0xff, 16));
			}
			return strbuf.toString();
		}
	}

	public static String getLogSizeText()
	{
		String logSizeText = getDecryptedPref("logSize");
		if (logSizeText.equals(""))
		{
			logSizeText = "10"; // the default that getLogSize enforces
		}
		return logSizeText;
	}

	/**
	 * Turns the string's default-charset bytes into hex and splits it into 8-digit groups of four
	 * bytes. Each group is read little-endian via reverseHexPairs and the groups are summed. The
	 * sum's hex is returned with its bytes reversed again. For example, "abcd" gives "61626364",
	 * read as 0x64636261, so the sum's hex "64636261" comes back as "61626364". Both branches do
	 * the same work; a full final group also takes the else branch because the test is strict.
	 */
	public static String computeChecksum(String data)
	{
		ArrayList<Long> val = new ArrayList<Long>();

		// bytesToHex returns null for an empty string; getVpnKey passes only non-empty keys here.
		data = bytesToHex(data.getBytes());

		int length = data.length();

		for (int j = 0; j < length; j = j + 8)
		{
			if (j + 8 < length)
			{
				String b = data.substring(j, j + 8);
				String decimalcheck = reverseHexPairs(b);
				val.add(Long.parseLong(decimalcheck, 16));
			}
			else
			{
				String b = data.substring(j, length);
				String decimalcheck = reverseHexPairs(b);
				val.add(Long.parseLong(decimalcheck, 16));
			}
		}
		long checksumval = 0;
		for (int i = 0; i < val.size(); i++)
		{
			checksumval = checksumval + val.get(i);
		}

		// An odd count of hex digits, as when the sum carries past 32 bits, gets a leading zero so
		// that it splits into whole bytes.
		String checksumHex = Long.toHexString(checksumval);
		return reverseHexPairs(checksumHex.length() % 2 == 0 ? checksumHex : "0" + checksumHex);
	}

	public static String encodeHex(byte[] input)
	{
		// Hex of the whole array via toHex.
		return toHex(input, 0, input.length);
	}

	public static Long getLogFileSize()
	{
		// logFile must be assigned before this is called. The file length is boxed to a Long.
		return logFile.length();
	}

	public static void setMacAddress(String macAddr)
	{
		macAddress = macAddr;
	}

	public static byte[] crc32Bytes(byte[] bytes)
	{
		Checksum cs = new CRC32();
		cs.update(bytes, 0, bytes.length);
		long value = cs.getValue();
		// The CRC occupies the low 32 bits of the long, and putLong writes big-endian, so
		// positions 4 to 7 hold it. Reversing then yields little-endian order: 0x12345678 gives
		// {0x78,0x56,0x34,0x12}.
		ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
		buffer.putLong(value);
		byte[] newBytes = new byte[4];
		buffer.position(4);
		buffer.get(newBytes, 0, 4);

		reverseBytes(newBytes);

		return newBytes;
	}

	public static String getEncryptionType()
	{
		// Defaults to "SEED" when unset.
		String encryptionType = getDecryptedPref("encryptionType");
		if (encryptionType.equals(""))
		{
			encryptionType = "SEED";
		}
		return encryptionType;
	}

	public static void setDeviceId(String devId)
	{
		deviceId = devId;
	}

	public static void reverseBytes(byte[] data)
	{
		// Swaps in place from both ends. Null is ignored, and the middle byte of an odd-length
		// array stays put.
		if (data != null)
		{
			int left = 0;
			int right = data.length - 1;

			while (left < right)
			{
				byte temp = data[left];
				data[left] = data[right];
				data[right] = temp;

				left++;
				right--;
			}
		}
	}

	public static CipherType getEncryptionCipherType()
	{
		// Names are compared exactly, and anything unrecognised returns null.
		String name = getEncryptionType();
		if (name.equals("AES"))
		{
			return CipherType.AES;
		}
		else if (name.equals("3DES"))
		{
			return CipherType.TRIPLE_DES;
		}
		else if (name.equals("ARIA"))
		{
			return CipherType.ARIA;
		}
		else if (name.equals("SEED"))
		{
			return CipherType.SEED;
		}
		return null;
	}

	public static String reverseString(String data)
	{
		// Reverses the character order, e.g. "123" becomes "321".
		return new StringBuffer(data).reverse().toString();
	}

	public static String getEncryptionKeySize()
	{
		String encryptionKeySize = getDecryptedPref("encryptionKeySize");
		if (encryptionKeySize.equals(""))
		{
			// Defaults to "128 bits" when unset.
			encryptionKeySize = "128 bits";
		}
		return encryptionKeySize;
	}

	public static byte[] hexToBytes(String hexString)
	{
		int len = hexString.length();
		// Produces half as many bytes as digits, high nibble first, so "0aFF" gives
		// {0x0A,(byte)0xFF}. An odd length throws at charAt(i+1) on the last character.
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			int val = (hexCharToInt(hexString.charAt(i)) << 4) | hexCharToInt(hexString.charAt(i + 1));
			data[i / 2] = (byte) val;
		}
		return data;
	}

	public static KeySize getEncryptionKeySpec()
	{
		// Needs the exact label text; any other label returns null.
		String name = getEncryptionKeySize();
		if (name.equals("128 bits"))
		{
			return KeySize.KEY_128;
		}
		else if (name.equals("192 bits"))
		{
			return KeySize.KEY_192;
		}
		else if (name.equals("256 bits"))
		{
			return KeySize.KEY_256;
		}
		return null;
	}

	public static boolean isNumeric(String str)
	{
		try
		{
			// parseDouble also accepts forms such as " 12 ", "1e3" and "NaN". A null argument
			// throws NullPointerException, which is not caught here.
			Double.parseDouble(str);
		} catch (NumberFormatException nfe)
		{
			return false;
		}
		return true;
	}

	public static String getTransportType()
	{
		String transportType = getDecryptedPref("transportType");
		if (transportType.equals(""))
		{
			// Defaults to "AES", unlike getEncryptionType, which defaults to "SEED".
			transportType = "AES";
		}
		return transportType;
	}

	/**
	 * <pre>
	 * 평문 문자열을 암호화된 Base64 문자열로 변환한다.
	 * </pre>
	 * @param source 평문 문자열
	 * @return String 암호 문자열
	 */
	private static String encryptString(String source)
	{
		byte[] data = source.getBytes(Charset.forName("UTF-8"));
		// Values shorter than 16 bytes are zero-filled to exactly 16. The separately stored size
		// lets decryptString remove the padding, and longer values go to the cipher unpadded.
		if (data.length < 16)
		{
			ByteBuffer bb = ByteBuffer.allocate(16);
			bb.put(data);
			data = bb.array();
		}
		byte[] encrypted = cipher.encrypt(data, data.length);
		String result = Base64.encodeToString(encrypted, Base64.DEFAULT);
		// 평문과 암호문 버퍼를 지운다.
		for (int i = 0; i < data.length; ++i)
		{
			data[i] = 0x0;
		}
		for (int i = 0; i < encrypted.length; ++i)
		{
			encrypted[i] = 0x0;
		}
		return result;
	}

	public static CipherType getTransportCipherType()
	{
		// Same name mapping as getEncryptionCipherType, applied to the transport setting; unknown
		// names give null.
		String name = getTransportType();
		if (name.equals("AES"))
		{
			return CipherType.AES;
		}
		else if (name.equals("3DES"))
		{
			return CipherType.TRIPLE_DES;
		}
		else if (name.equals("SEED"))
		{
			return CipherType.SEED;
		}
		else if (name.equals("ARIA"))
		{
			return CipherType.ARIA;
		}
		return null;
	}

	public static String getTransportKeySize()
	{
		String transportKeySize = getDecryptedPref("transportKeySize");
		if (transportKeySize.equals(""))
		{
			transportKeySize = "128 bits";
		}
		return transportKeySize;
	}

	public static KeySize getTransportKeySpec()
	{
		String name = getTransportKeySize();
		if (name.equals("128 bits"))
		{
			return KeySize.KEY_128;
		}
		else if (name.equals("192 bits"))
		{
			return KeySize.KEY_192;
		}
		else if (name.equals("256 bits"))
		{
			return KeySize.KEY_256;
		}
		return null;
	}

	public static String getRetryCount()
	{
		String rcount = getDecryptedPref("retryCount");
		if (rcount.equals(""))
		{
			// Defaults to the text "무제한" when unset.
			rcount = "무제한";
		}
		return rcount;
	}

	public static String getTimeInterval()
	{
		String tinterval = getDecryptedPref("timeInterval");
		if (tinterval.equals(""))
		{
			// Defaults to "10초" when unset.
			tinterval = "10초";
		}
		return tinterval;
	}

	public static int getTimeIntervalSeconds()
	{
		String interval = getTimeInterval();
		// A three-character value such as the default "10초" gives 10. Otherwise the first
		// character is read as a digit and multiplied by 60, so text starting with "5" gives 300;
		// a non-digit first character throws NumberFormatException.
		if (interval.length() == 3)
		{
			return 10;
		}
		else
		{
			return Integer.valueOf(interval.substring(0, 1)) * 60;
		}
	}

	public static String getVpnServerAddr()
	{
		return getDecryptedPref("vpnServerAddr");
	}

	public static String getVpnServerAddrPort()
	{
		return getDecryptedPref("vpnServerAddrPort");
	}

	public static String getAuthServerAddr()
	{
		return getDecryptedPref("authServerAddr");
	}

	public static String getAuthServerAddrPort()
	{
		return getDecryptedPref("authServerAddrPort");
	}

	public static String getVpnKey()
	{
		// Refreshes vpnKeyLength, the key's UTF-8 byte count, as a side effect of every call.
		vpnKeyLength = getDecryptedPref("vpnKey").getBytes(Charset.forName("UTF-8")).length;
		if (getDecryptedPref("vpnKey") != null && !getDecryptedPref("vpnKey").equals("") && vpnKeyLength != 0)
		{
			// A key of exactly eight hex characters, e.g. "1a2b3c4d", is returned unchanged. Any
			// other non-empty key is replaced by computeChecksum, so "abcd" gives "61626364". Each
			// getDecryptedPref call decrypts again.
			if (getDecryptedPref("vpnKey").length() == 8 && isHexString(getDecryptedPref("vpnKey")))
			{
				return getDecryptedPref("vpnKey");
			}
			else
			{
				return computeChecksum(getDecryptedPref("vpnKey"));
			}
		}
		return "";
	}

	public static String getTimeout()
	{
		String timeout = getDecryptedPref("timeout");
		if (timeout.equals(""))
		{
			// Defaults to "600" when unset.
			timeout = "600";
		}
		return timeout;
	}

	public static boolean isUseSsl()
	{
		// Only the exact text "true" enables SSL; anything else, including unset, is false.
		if (getDecryptedPref("useSSL").equals("true"))
		{
			return true;
		}
		return false;
	}

	public static String getDeviceIdentifier()
	{
		// deviceId takes priority and must be decimal digits. It is reversed, parsed as a long and
		// written in hex, so "123" becomes "321", then "141", giving "CAFE141"; non-digits throw
		// NumberFormatException. A MAC loses its colons, so "aa:bb:cc:dd:ee:ff" gives
		// "CAFEaabbccddeeff". With neither set, the result is null.
		if(deviceId != null)
		{
			return "CAFE" + Long.toHexString(Long.valueOf(reverseString(deviceId)));
		}
		else if(macAddress != null)
		{
			return "CAFE" + macAddress.replace(":", "");
		}
		return null;
	}

	public static byte[] getDeviceMacBytes()
	{
		// 장치 식별자의 앞 12자리를 "xx:xx:xx:xx:xx:xx" 형태로 만든다.
		String mac = VpnSettings.getDeviceIdentifier().substring(0, 2) + ":";
		mac += VpnSettings.getDeviceIdentifier().substring(2, 4) + ":";
		mac += VpnSettings.getDeviceIdentifier().substring(4, 6) + ":";
		mac += VpnSettings.getDeviceIdentifier().substring(6, 8) + ":";
		mac += VpnSettings.getDeviceIdentifier().substring(8, 10) + ":";
		mac += VpnSettings.getDeviceIdentifier().substring(10, 12);

		// The first two tokens come from the fixed prefix. An identifier shorter than 12
		// characters makes substring throw, and a null identifier throws NullPointerException.
		StringTokenizer st = new StringTokenizer(mac, ":");
		// Sixteen bytes, of which only the first six are filled and the rest stay zero. For
		// "CAFEaabbccddeeff", bytes 2 to 5 are 0xAA, 0xBB, 0xCC and 0xDD.
		byte[] data = new byte[16];
		for (int i = 0; i < 6; i++)
		{
			String s = st.nextToken();
			data[i] = (byte) Integer.parseInt(s, 16);
		}

		return data;
	}
}
