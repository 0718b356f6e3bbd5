/*
 * Shared base for the value converters, holding helpers that turn a typed input value into a
 * target type. Its four FINE-level log helpers (out of range, truncation, illegal conversion,
 * general error) build a message naming the source and target types, the schema-qualified field
 * and the original value. Subclasses use them when they return null or cut a value short. Other
 * helpers read session settings, trace conversions at FINEST, unwrap string literals and column
 * patterns, and round fractional seconds.
 */
package dratalix.autorestphoenix.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.logging.Level;
import java.util.regex.Matcher;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.data.DataRow;
import dratalix.autorestphoenix.api.data.TypedValue;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.type.DataType;

public abstract class AbstractConverter<T extends Object> implements Converter<T> {
	
	////////////////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////////////////////
	private final static BigDecimal ONE_BILLION  = new BigDecimal(1000000000L);
	
	////////////////////////////////////////////////////////////////////////////////
	// Error methods
	////////////////////////////////////////////////////////////////////////////////

	static void logOutOfRange(MetadataField field, DataType from, DataType to, Object fromData) {
		// The message is only built when FINE is loggable, so a disabled logger costs just this
		// check; field must be non-null because getName is called on it.
		AsyncLogBuilder log = PhoenixErrors.getLogger();
		if (log.isLoggable(Level.FINE)) { 
			log.reset().appendText("Value out of range when converting from data type \"").appendText(from.name());
			if (field.getName() != null)
				log.appendText("\" found in \"").appendText(field.getSchema().getName()).appendChar('.').appendText(field.getName());
			log.appendText("\" to specified type \"");
			log.appendText(to.name()).appendText("\". Original value ");
			if (fromData == null)
				log.appendText("null");
			else
				log.appendChar('\"').appendText(fromData.toString()).appendChar('\"');
			// The message always says null is returned: callers are expected to set their result
			// to null after calling this.
			log.appendText(" is returned as NULL").logMessage(Level.FINE, "PhoenixError.dataValueOutOfRangeError");
		}
	}

	static void logTruncation(MetadataField field, DataType from, DataType to, Object fromData, boolean valueLost) {
		AsyncLogBuilder log = PhoenixErrors.getLogger();
		if (log.isLoggable(Level.FINE)) {
			log.reset().appendText("Data truncation converting from data type \"").appendText(from.name());
			if (field.getName() != null)
				log.appendText("\" found in \"").appendText(field.getSchema().getName()).appendChar('.').appendText(field.getName());
			log.appendText("\" to specified type \"");
			log.appendText(to.name()).appendText("\". Original value ");
			if (fromData == null)
				log.appendText("null");
			else
				log.appendChar('\"').appendText(fromData.toString()).appendChar('\"');
			// valueLost picks the wording: true for a value dropped to null, false for a value cut
			// to the field width.
			if (valueLost)
				log.appendText(" is returned as NULL");
			else
				log.appendText(" is truncated to precision ").appendLong(field.getWidth());
			log.logMessage(Level.FINE, "PhoenixError.dataTruncationError");
		}
	}

	static void logIllegalConversion(MetadataField field, DataType from, DataType to, Object fromData) {
		AsyncLogBuilder log = PhoenixErrors.getLogger();
		if (log.isLoggable(Level.FINE)) {
			log.reset().appendText("Illegal conversion from data type \"").appendText(from.name());
			if (field.getName() != null)
				log.appendText("\" found in \"").appendText(field.getSchema().getName()).appendChar('.').appendText(field.getName());
			log.appendText("\" to specified type \"");
			log.appendText(to.name()).appendText("\". Original value ");
			if (fromData == null)
				log.appendText("null");
			else
				log.appendChar('\"').appendText(fromData.toString()).appendChar('\"');
			log.appendText(" is returned as NULL").logMessage(Level.FINE, "PhoenixError.dataIllegalConversionError");
		}
	}

	static void logConversionError(MetadataField field, DataType from, DataType to, Object fromData, String type) {
		AsyncLogBuilder log = PhoenixErrors.getLogger();
		if (log.isLoggable(Level.FINE)) {
			// A null type gives the word "Error"; callers pass an exception's simple class name
			// here.
			log.reset().appendText(type != null ? type : "Error").appendText(" converting from data type \"").appendText(from.name());
			if (field.getName() != null)
				log.appendText("\" found in \"").appendText(field.getSchema().getName()).appendChar('.').appendText(field.getName());
			log.appendText("\" to specified type \"");
			log.appendText(to.name()).appendText("\". Original value ");
			if (fromData == null)
				log.appendText("null");
			else
				log.appendChar('\"').appendText(fromData.toString()).appendChar('\"');
			log.appendText(" is returned as NULL").logMessage(Level.FINE, "PhoenixError.dataConversionError");
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// Utility methods
	////////////////////////////////////////////////////////////////////////////////

	protected void traceConversion(AsyncLogBuilder log, DataType from, TypedValue<?> in, DataRow inData, String out, String converter) {
		log.reset();
		log.addString("from", from.name());
		log.addString("in", in != null ? String.valueOf(in.getValue()) : inData.toString());
		if (out == null)
			log.appendText("[null]");
		else
			log.addString("out", out);
		log.logMessage(Level.FINEST, converter + ".convert");
	}

	static boolean isWholeNumber(BigDecimal d) {
		// compareTo ignores scale, so 3.00 counts as whole: remainder 0.00 compares equal to zero.
		return d.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) == 0;
	}
	
	static int getScale(AbstractSession session) {
		return session.getSettings().getScale();
	}
	
	/**
	 * Checks for prefix'body' with a case-sensitive prefix, a quote right after it and a quote at
	 * the end. For "X'0A'" and prefix "X": length 5 >= 3, first char X, char 1 and the last char
	 * are quotes, so it returns true.
	 */
	static boolean matchesTypedLiteral(CharSequence in, String literalPrefix) {
		if (in != null && in.length() >= literalPrefix.length() +2 &&
			in.charAt(0) == literalPrefix.charAt(0) &&
			in.charAt(in.length() -1) == '\'' &&
			in.charAt(literalPrefix.length()) == '\'') {
			for (int i=1; i < literalPrefix.length(); i++) {
				if (in.charAt(i) != literalPrefix.charAt(i))
					return false;
			}
			return true;
		}
		return false;
	}
	
	static String extractMatchedValue(MetadataField field, TypedValue<?> value) {
		ColumnDefinition column = field == null ? null : (ColumnDefinition)field.getRecord();
		String input = (String)value.getValue();
		// With no field, column or pattern the raw string is returned as is; value must hold a
		// String.
		if (column == null || column.getPattern() == null) {
			return input;
		} else {
			Matcher m = column.getPattern().matcher(input);
			// The pattern must match the whole input and its first group becomes the value; no
			// match gives null, which callers turn into a null result.
			return m.matches() ? m.group(1) : null;
		}
	}
	
	/**
	 * Returns how many fractional-second digits are needed to show nanos without trailing zeros.
	 * For 120000000: it is not a multiple of 100000000 but is a multiple of 10000000, giving 2.
	 * Zero gives 0.
	 */
	public static int classifyTrailingZeros(int nanos) {
		if (nanos == 0)
			return 0;
		if (nanos % 100000000 == 0)
			return 1;
		if (nanos % 10000000 == 0)
			return 2;
		if (nanos % 1000000 == 0)
			return 3;
		if (nanos % 100000 == 0)
			return 4;
		if (nanos % 10000 == 0)
			return 5;
		if (nanos % 1000 == 0)
			return 6;
		if (nanos % 100 == 0)
			return 7;
		if (nanos % 10 == 0)
			return 8;
		return 9;
	}

	/**
	 * Rounds nanos to scale digits and shows whether the rounding carried into the next second.
	 * The last millis digit is used as the integer part so a carry is visible. With scale 3, a
	 * digit 2 and nanos 123456789, "2.123456789" becomes 2.123 and then 2123000000; the integer
	 * digit is unchanged, so 123000000 is returned. With a digit 5 and nanos 999600000 under
	 * HALF_UP, 6.000 differs from 5, so 1000000000 is returned.
	 */
	public static int roundNanos(int scale, long millis, int nanos, RoundingMode rm) {
		StringBuilder b = new StringBuilder();
		String nanoBody = String.valueOf(nanos);
		int ms = (int)(millis % 10); // Get the last digit from the millis
		b.append(ms).append('.');
		// Left-pads to nine digits so nanos 5000 reads as .000005000 and not as .5000.
		for (int i = nanoBody.length(); i < 9; i++)
			b.append('0');
		b.append(nanoBody);
		BigDecimal v = new BigDecimal(b.toString());
		v = v.setScale(scale, rm);
		v = v.multiply(ONE_BILLION);
		long vLong = v.longValue();
		int msD = (int)((vLong) / 1000000000L);
		return (int)((vLong) % 1000000000L) + (ms == msD ? 0 : 1000000000);
	}
	
	protected static boolean isDecimalDoubleRoundingEnforced(AbstractSession session) {
		return session.getProperties().getBoolean("enforceDecimalDoubleRounding");
	}

}
