/*
 * Classifies one sample string into a column type, returning a TypeInfo of type, precision or
 * length, and scale when the text fits a shape, and null when it does not. Each public static
 * scanner checks one shape on its own: GUID, number, base64-style binary, year-first date, time of
 * day and timestamp. Number scanning validates the character pattern, hands pure integers to
 * scanInteger to choose Integer, BigInt or Decimal by overflow, and measures other numbers through
 * their BigDecimal plain form. The date and time scanners read digits by hand and range-check each
 * field without building date objects.
 */
package dratalix.jdbc.pxrest.scanner;

import java.math.BigDecimal;
import java.util.Calendar;

import dratalix.autorestphoenix.api.type.GuidFormatter;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.jdbc.pxrest.adapter.ScanNode;

public class ValueTypeScanner implements ScanNode {

	/**
	 * Fixed results returned on every match, so all callers share one instance.
	 */
	private static final TypeInfo guidType = new TypeInfo(DataType.GUID, 16, 0);
	private static final TypeInfo dateType = new TypeInfo(DataType.Date, 10, 0);

	public static TypeInfo scanGuid(final CharSequence value) {
		return GuidFormatter.isGuid(value) ? guidType : null;
	}

	/**
	 * Accepts an optional leading '-', digits, at most one '.', and an optional e/E exponent whose
	 * sign, if any, must come right after it; a '.' after the exponent and a leading '+' are
	 * rejected.
	 */
	public static TypeInfo scanNumber(final CharSequence value) {
		if (value.length() == 0)
			return null;

		int integerScale = 0;
		int fractionLength = -1;
		int exponentLength = -1;
		int intCount = 0;
		int fracCount = 0;
		int expoCount = 0;

		int index = 0;
		if (value.charAt(index) == '-') {
			// integerScale counts the minus sign so that the precision computed below leaves it
			// out.
			integerScale++;
			index++;
		}

		while (index < value.length()) {
			char c = value.charAt(index);
			switch (c) {
				case 'e' :
				case 'E' :
					if (exponentLength != -1)
						return null;
					exponentLength = index;
					break;

				case '-' :
				case '+' :
					if (exponentLength == -1 || exponentLength + 1 != index)
						return null;
					break;

				case '.' :
					if (fractionLength != -1 || exponentLength != -1)
						return null;
					fractionLength = index;
					break;

				case '0' :
				case '1' :
				case '2' :
				case '3' :
				case '4' :
				case '5' :
				case '6' :
				case '7' :
				case '8' :
				case '9' :
					if (exponentLength != -1)
						expoCount++;
					else if (fractionLength != -1)
						fracCount++;
					else
						intCount++;
					break;

				default :
					return null;
			}
			index++;
		}

		// At least one mantissa digit is required, so "-" and "." fail while ".5" and "5." pass;
		// an exponent marker also needs at least one digit after it.
		if (intCount + fracCount == 0)
			return null;

		if (exponentLength != -1 && expoCount == 0)
			return null;

		if (exponentLength == -1 && fractionLength == -1)
			return scanInteger(value);

		// The exponent is expanded before measuring: "12.50" gives plain "12.50", precision 4 and
		// scale 2, while "-1E3" gives plain "-1000", precision 4 and scale 0.
		final String plain = new BigDecimal(value.toString()).toPlainString();
		final int dotPos = plain.indexOf('.');
		final int precision = plain.length() - integerScale - (dotPos == -1 ? 0 : 1);
		final int scale = dotPos == -1 ? 0 : plain.length() - dotPos - 1;
		// The type is Double whenever Double.parseDouble accepts the text and Decimal otherwise,
		// with the same precision and scale in both.
		try {
			Double.parseDouble(value.toString());
			return new TypeInfo(DataType.Double, precision, scale);
		} catch (Exception ignore) {
			return new TypeInfo(DataType.Decimal, precision, scale);
		}
	}

	/**
	 * Called only with an optional '-' followed by at least one digit; precision is the digit
	 * count, leading zeros included.
	 */
	private static TypeInfo scanInteger(final CharSequence value) {
		boolean isInt = true;
		int minInt;
		long minLong;
		int digit;
		int sign = 0;
		int i = 0;
		if (value.charAt(0) == '-') {
			sign = 1;
			minInt = Integer.MIN_VALUE;
			minLong = Long.MIN_VALUE;
			i++;
		} else {
			// A positive value may only reach -MAX_VALUE when accumulated negatively, so
			// 2147483648 overflows int while -2147483648 does not.
			minInt = -Integer.MAX_VALUE;
			minLong = -Long.MAX_VALUE;
		}
		int count = value.length();
		int smallLimit = minInt / 10;
		long largeLimit = minLong / 10;
		long result = 0;
		// accumulate negatively to detect int/long overflow
		while (i < count) {
			digit = value.charAt(i++) - '0';
			if (result < smallLimit)
				isInt = false;
			if (result < largeLimit) {
				// Past long range the scan stops at once and reports Decimal with the full digit
				// count.
				return new TypeInfo(DataType.Decimal, count - sign, 0);
			}
			result *= 10;
			// For "2147483648" the last digit gives result -2147483640 against the bound
			// -2147483647 + 8 = -2147483639, so the type drops to BigInt; for "-2147483648" the
			// bound is -2147483640 and is not crossed.
			if (result < minInt + digit)
				isInt = false;
			if (result < minLong + digit) {
				return new TypeInfo(DataType.Decimal, count - sign, 0);
			}
			result -= digit;
		}
		return new TypeInfo(isInt ? DataType.Integer : DataType.BigInt, count - sign, 0);
	}

	public static TypeInfo scanBinary(final CharSequence value) {
		int capacity = value.length();
		// Only lengths that are a nonzero multiple of four qualify, as in padded base64.
		if (capacity % 4 != 0 || capacity == 0)
			return null;
		int normalCount = 0;
		int pad = 0;
		int letterCount = 0;

		int stringLength = capacity;
		// capacity is the decoded byte count, three bytes per four characters minus one for each
		// trailing '=' (at most two): 44 characters ending in one '=' give 32 bytes.
		capacity = (capacity / 4) * 3;
		if (value.charAt(stringLength - 1) == '=') {
			pad++;
			stringLength--;
			capacity--;
		}
		if (value.charAt(stringLength - 1) == '=') {
			pad++;
			stringLength--;
			capacity--;
		}
		for (int i = 0; i < stringLength; i++) {
			char c = value.charAt(i);
			if (c >= 'A' && c <= 'Z') {
				letterCount++;
			} else if (c >= 'a' && c <= 'z') {
				letterCount++;
			} else if (c >= '0' && c <= '9') {
				normalCount++;
			} else {
				// pad, later passed as the scale, ends up counting the trailing '=' characters
				// plus every '+' and '/'.
				if (c == '+' || c == '/') {
					pad++;
				} else {
					return null;
				}
			}
		}
		// Fewer than 32 characters before the padding is rejected even when well formed, so short
		// letter runs such as "abcd" are not typed Binary.
		if (stringLength < 32)
			return null;
		return new TypeInfo(DataType.Binary, capacity, pad);
	}

	public static TypeInfo scanDate(final CharSequence value) {
		int year = 0;
		int month = 0;
		int day = 0;
		char sep = ' ';
		int i = 0;
		// The year comes first; whichever of '-', space, '.' or '/' ends it becomes the separator
		// the month must end with, and the day runs to the end of the text. Text with no separator
		// leaves month 0 and fails the month check.
		while (i < value.length()) {
			final char c = value.charAt(i++);
			if (c >= '0' && c <= '9') {
				year = year * 10 + c - '0';
				continue;
			}
			if (c == '-' || c == ' ' || c == '.' || c == '/') {
				sep = c;
				break;
			}
			return null;
		}
		while (i < value.length()) {
			final char c = value.charAt(i++);
			if (c >= '0' && c <= '9') {
				month = month * 10 + c - '0';
				continue;
			}
			if (c == sep)
				break;
			return null;
		}
		while (i < value.length()) {
			final char c = value.charAt(i++);
			if (c >= '0' && c <= '9') {
				day = day * 10 + c - '0';
				continue;
			}
			return null;
		}
		// Years below 100 fall in the hundred years that end with next year.
		if (year < 100) {
			// If next year is N*100+25, a two-digit 20 becomes N*100+20 and stays, while 30
			// becomes N*100+30, exceeds next year and drops to (N-1)*100+30.
			final int currentYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
			final int rounding = currentYear % 100;
			year += currentYear - rounding;
			if (year > currentYear)
				year -= 100;
		}
		if (year < 1000 || year > 9999)
			return null;
		if (month < 1 || month > 12)
			return null;
		// February allows 29 days whenever the year is divisible by four.
		int maxDay = (month == 04 || month == 06 || month == 9 || month == 11) ? 30 : 31;
		if (month == 02)
			maxDay = year % 4 == 0 ? 29 : 28;
		if (day < 1 || day > maxDay)
			return null;
		return dateType;
	}

	/**
	 * prevDigit records progress: 1 after an hour digit, 2 after the first colon, 3 after a minute
	 * digit, 4 after the second colon, 5 after a second digit. A plain Time needs 5, so "12:30"
	 * and ":30:00" both return null.
	 */
	public static TypeInfo scanTime(final CharSequence value) {
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		int msec = 0;
		int i = 0;
		int prevDigit = 0;
		while (i < value.length()) {
			final char c = value.charAt(i++);
			if (c >= '0' && c <= '9') {
				hours = hours * 10 + c - '0';
				prevDigit = 1;
				continue;
			} else if (c == ':') {
				if (prevDigit == 1)
					prevDigit = 2;
				break;
			} else
				return null;
		}
		if (hours < 0 || hours > 23)
			return null;
		while (i < value.length()) {
			final char c = value.charAt(i++);
			if (c >= '0' && c <= '9') {
				minutes = minutes * 10 + c - '0';
				if (prevDigit == 2)
					prevDigit = 3;
				continue;
			} else if (c == ':') {
				if (prevDigit == 3)
					prevDigit = 4;
				break;
			} else
				return null;
		}
		if (minutes < 0 || minutes > 59)
			return null;
		while (i < value.length()) {
			final char c = value.charAt(i++);
			if (c >= '0' && c <= '9') {
				seconds = seconds * 10 + c - '0';
				if (prevDigit == 4)
					prevDigit = 5;
				continue;
			} else if (c == '.') {
				break;
			} else
				return null;
		}
		if (seconds < 0 || seconds > 59)
			return null;
		// This loop runs only after '.', counting fraction digits as the scale; a '+', '-' or 'Z',
		// or a space followed by one, returns TimeWithTimeZone at once, bypassing the prevDigit
		// check, so "12:30:45.123Z" gives length 13 and scale 3.
		while (i < value.length()) {
			final char c = value.charAt(i++);
			if (c >= '0' && c <= '9') {
				msec++;
				continue;
			} else if (c == '+' || c == '-' || c == 'Z')
				return new TypeInfo(DataType.TimeWithTimeZone, value.length(), msec);
			else if (c == ' ') {
				if (i < value.length()) {
					final char p = value.charAt(i);
					if (p == '+' || p == '-' || p == 'Z')
						return new TypeInfo(DataType.TimeWithTimeZone, value.length(), msec);
				}
				return null;
			} else
				return null;
		}
		if (prevDigit < 5)
			return null;
		return new TypeInfo(DataType.Time, value.length(), msec);
	}

	/**
	 * Expects year, month and day, each separator '-' or '/' chosen independently, then 'T' or a
	 * space, hours, ':' and minutes, so a bare date returns null. The year must lie in 1000 to
	 * 9999.
	 */
	public static TypeInfo scanTimestamp(final CharSequence value, final TypeMappingOptions options) {
		int year = 0;
		int month = 0;
		int day = 0;
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		int msec = 0;
		int pos = 0;
		int len = value.length();
		while (pos < len && value.charAt(pos) >= '0' && value.charAt(pos) <= '9') {
			year = year * 10 + value.charAt(pos) - '0';
			pos++;
		}
		if (pos == len)
			return null;
		if (value.charAt(pos) != '-' && value.charAt(pos) != '/')
			return null;
		if (year < 1000 || year > 9999)
			return null;
		pos++;
		while (pos < len && value.charAt(pos) >= '0' && value.charAt(pos) <= '9') {
			month = month * 10 + value.charAt(pos) - '0';
			pos++;
		}
		if (pos == len)
			return null;
		if (value.charAt(pos) != '-' && value.charAt(pos) != '/')
			return null;
		if (month == 0 || month > 12)
			return null;
		pos++;
		while (pos < len && value.charAt(pos) >= '0' && value.charAt(pos) <= '9') {
			day = day * 10 + value.charAt(pos) - '0';
			pos++;
		}
		if (pos == len)
			return null;
		if (value.charAt(pos) != 'T' && value.charAt(pos) != ' ')
			return null;
		int maxDay = (month == 04 || month == 06 || month == 9 || month == 11) ? 30 : 31;
		if (month == 02)
			maxDay = year % 4 == 0 ? 29 : 28;
		if (day == 0 || day > maxDay)
			return null;
		pos++;
		while (pos < len && value.charAt(pos) >= '0' && value.charAt(pos) <= '9') {
			hours = hours * 10 + value.charAt(pos) - '0';
			pos++;
		}
		if (pos == len)
			return null;
		if (value.charAt(pos) != ':')
			return null;
		if (hours > 23)
			return null;
		pos++;
		int p0 = pos;
		while (pos < len && value.charAt(pos) >= '0' && value.charAt(pos) <= '9') {
			minutes = minutes * 10 + value.charAt(pos) - '0';
			pos++;
		}
		if (minutes > 59)
			return null;
		if (pos == p0)
			return null;
		// Seconds are optional, but a second ':' must be followed by at least one digit.
		if (pos < len && value.charAt(pos) == ':') {
			pos++;
			p0 = pos;
			while (pos < len && value.charAt(pos) >= '0' && value.charAt(pos) <= '9') {
				seconds = seconds * 10 + value.charAt(pos) - '0';
				pos++;
			}
			if (pos == p0)
				return null;
			if (pos < len && value.charAt(pos) == '.') {
				pos++;
				while (pos < len && value.charAt(pos) >= '0' && value.charAt(pos) <= '9') {
					pos++;
					msec++;
				}
				// A '.' with no digits fails; msec is the fraction digit count and becomes the
				// scale, so ".123" gives 3.
				if (msec == 0)
					return null;
			}
		}
		if (seconds > 59)
			return null;
		boolean tz = false;
		// One space before the trailing text is skipped; any characters left, which are not
		// checked, count as a zone. A zone gives TimestampWithTimeZone only when
		// options.useTzTypes is set, and precision is always the whole text length.
		if (pos < len && value.charAt(pos) == ' ') {
			pos++;
		}
		if (pos < len)
			tz = true;
		return new TypeInfo(tz && options.useTzTypes ? DataType.TimestampWithTimeZone : DataType.Timestamp, value.length(), msec);
	}
}
