package dratalix.autorestphoenix.jdbc;

import java.sql.SQLException;

/**
 * Objects of this type convert an Object into their internal data value.
 */
public interface ObjectSetter
{
	/**
	 * The codes run from 51 to 61 in steps of one. The setObject implementations pass one of them
	 * to setValue as the source type.
	 */
	int TYPE_TINYINT = 51;
	int TYPE_SMALLINT = 52;
	int TYPE_INTEGER = 53;
	int TYPE_BIGINT = 54;
	int TYPE_REAL = 55;
	int TYPE_FLOAT = 56;
	int TYPE_DOUBLE = 57;
	int TYPE_DECIMAL = 58;
	int TYPE_CHAR = 59;
	int TYPE_VARCHAR = 60;
    int TYPE_BOOLEAN = 61;
    
    /**
     * Sets the value of this object from the given Object value.
     */
	void setObject(Object x) throws SQLException;

}
