/*
 * Element and attribute names shared by the readers and writers of mapping files. Matching on read
 * is by exact, case-sensitive local name through String.equals.
 */
package dratalix.autorestphoenix.api.metadata;

public interface MappingConstants {
	
	/*
	 * Mapping file element names
	 */
	public static final String MAP_DATABASE = "MapDatabase";
	/**
	 * A Schema holds Table, Normalize or Unwind elements, and each of those holds Column, Jsonify
	 * or Position elements.
	 */
	public static final String SCHEMA = "Schema";
	public static final String TABLE = "Table";
	public static final String UNWIND = "Unwind";
	public static final String NORMALIZE = "Normalize";
	public static final String COLUMN = "Column";
	public static final String JSONIFY_ELEMENT = "Jsonify";
	public static final String POSITION = "Position";
	
	/*
	 * Mapping file attribute names
	 */
	public static final String RENAME = "rename";
	/**
	 * On read, an unpath attribute makes the table an Unwind; otherwise a path attribute makes it
	 * a Normalize.
	 */
	public static final String PATH = "path";
	public static final String UNPATH = "unpath";
	public static final String INDEX = "index";
	public static final String READ_ONLY = "readOnly";
	public static final String DATA_TYPE = "dataType";
	public static final String JSONIFY_ATTRIBUTE = "jsonify";
	public static final String LENGTH = "length";
	public static final String PRECISION = "precision";
	public static final String SCALE = "scale";
	public static final String JSONIFIER = "jsonifier";
	public static final String EXTENT = "extent";
	public static final String NATIVE = "native";
	public static final String KEY = "key";
	public static final String DEFAULT = "default";
	public static final String PASSTHRU = "passthru";
	
}
