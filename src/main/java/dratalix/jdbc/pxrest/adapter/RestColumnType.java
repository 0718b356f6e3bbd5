/*
 * Adjusts the precision and scale reported for a column type according to its type code. Codes not
 * listed fall back to DataType2.
 */
package dratalix.jdbc.pxrest.adapter;

import dratalix.autorestphoenix.api.type.DataType2;
import dratalix.autorestphoenix.api.type.DataType3;
import dratalix.autorestphoenix.api.type.TemporalFactory;
import dratalix.autorestphoenix.api.type.TypeInfo;

public class RestColumnType extends DataType2 {
    /**
     * The two scale values are built once and returned for every matching call.
     */
    private static final Integer zeroScale = TemporalFactory.toInteger(0);
    private static final Integer nineScale = TemporalFactory.toInteger(9);

    public RestColumnType(DataType3<?> type, TypeInfo context) {
        super(type, context);
    }

    @Override
    public int getPrecision() {
        int len;
        // Code 6 reports 24 and codes 7 and 8 report 53; all other codes use the inherited
        // precision.
        switch(getTypeCode()) {
            case 6:
                len = 24;
                break;
            case 7:
            case 8:
                len = 53;
                break;
            default:
                len = super.getPrecision();
        }
        return len;
    }
    @Override
    public Integer getMinimumScale() {
        Integer output;
        switch(getTypeCode()) {
            // no scale applies to these types
            case 6:
            case 7:
            case 8:
            case 91:
                output = null;
                break;
            // These codes report a minimum scale of 0.
            case 14:
            case 92:
            case 93:
            case 94:
	    case 95:
                output = zeroScale;
                break;
            default:
                output = super.getMinimumScale();
        }
        return output;
    }

    @Override
    public Integer getMaximumScale() {
        Integer output;
        switch(getTypeCode()) {
            case 6:
            case 7:
            case 8:
            case 91:
                output = null;
                break;
            // Code 14 allows only scale 0, while 92 through 95 allow up to 9.
            case 14:
                output = zeroScale;
                break;
            case 92:
	    case 93:
            case 94:
	    case 95:
                output = nineScale;
                break;
            default:
                output = super.getMaximumScale();
        }
        return output;
    }
}
