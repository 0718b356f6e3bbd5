/*
 * Reads the type-mapping settings from a session's default properties once, in the constructor,
 * and keeps them in public final fields. The type mapper is taken from the session dialect's type
 * map. Each protected read method reads one property and can be overridden, but an override runs
 * during this constructor, before any subclass fields are set.
 */
package dratalix.jdbc.pxrest.scanner;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.jdbc.pxrest.adapter.SqlTypeMapper;

public class TypeMappingOptions {
  public final SqlTypeMapper type;
  public final boolean useTzTypes;
  public final double threshold;
  public final int schemaFormat;
  public final int minVarcharSize;
  public final int maxVarcharSize;
  public final double defaultVarcharSize;
  public final int minBinarySize;
  public final int maxBinarySize;
  public final double defaultBinarySize;
  public final boolean detectBinary;

  public TypeMappingOptions(AbstractSession session) {
    // The cast throws ClassCastException if the dialect's type map is not a SqlTypeMapper.
    this.type = (SqlTypeMapper) session.getDialect().getTypeMap();
    // Several read methods return Integer or Double, and these are unboxed into primitive fields,
    // so a null property value would throw NullPointerException here.
    this.schemaFormat = readSchemaFormat(session);
    this.useTzTypes = readUseTzTypes(session);
    this.threshold = readThreshold(session);
    this.minVarcharSize = readMinVarcharSize(session);
    this.maxVarcharSize = readMaxVarcharSize(session);
    this.defaultVarcharSize = readDefaultVarcharSize(session);
    this.minBinarySize = readMinBinarySize(session);
    this.maxBinarySize = readMaxBinarySize(session);
    this.defaultBinarySize = readDefaultBinarySize(session);
    this.detectBinary = readDetectBinary(session);
  }
  
  protected boolean readDetectBinary(final AbstractSession session) {
    return session.getDefaultProperties().getBoolean("detectBinary");
  }
  
  protected double readDefaultBinarySize(final AbstractSession session) {
    return parseSize(session.getDefaultProperties().getString("defaultbinarysize"));
  }
  
  protected Integer readMaxBinarySize(final AbstractSession session) {
    return session.getDefaultProperties().getInteger("maxbinarysize");
  }
  
  protected Integer readMinBinarySize(final AbstractSession session) {
    return session.getDefaultProperties().getInteger("minbinarysize");
  }

  protected double readDefaultVarcharSize(final AbstractSession session) {
    return parseSize(session.getDefaultProperties().getString("defaultvarcharsize"));
  }
  
  protected Integer readMaxVarcharSize(final AbstractSession session) {
    return session.getDefaultProperties().getInteger("maxvarcharsize");
  }
  
  protected Integer readMinVarcharSize(final AbstractSession session) {
    return session.getDefaultProperties().getInteger("minvarcharsize");
  }
  
  protected Double readThreshold(final AbstractSession session) {
    return session.getDefaultProperties().getDouble("threshold");
  }

  protected boolean readUseTzTypes(final AbstractSession session) {
    return session.getDefaultProperties().getBoolean("usetztypes");
  }

  protected Integer readSchemaFormat(final AbstractSession session) {
    return session.getDefaultProperties().getInteger("schemaformat");
  }

  /**
   * Keeps only digits and dots before parsing, so "256 bytes" gives 256.0. A value with no digits,
   * or one with two dots such as "1.2.3", makes parseDouble throw NumberFormatException.
   */
  protected static double parseSize(final String sizeT) {
      return Double.parseDouble(Strings.retainChars((CharSequence) sizeT, "0123456789."));
  }
  
}
