package dratalix.jdbc.pxrest.adapter;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.props.GroupSpec;
import dratalix.autorestphoenix.api.props.ValueNormalizer;

/**
 * Normalizes defaultbinarysize and defaultvarcharsize to multipliers written with a trailing "x".
 */
public class DefaultSizeProperties implements ValueNormalizer {
    
    /**
     * Accepts digits with an optional fraction and an optional x, X or × suffix, e.g. "2", "1.5x"
     * or "3X".
     */
    private static final Pattern      SIZE_PATTERN = Pattern.compile("([0-9]+(?:\\.[0-9]*)?)[Xx\u00D7]?");
    private static final BigDecimal MAX_MULTIPLIER = new BigDecimal(100);
    
    public DefaultSizeProperties() {
        
    }
    
    /*
    ||
    || Implementation of ValueNormalizer interface.
    ||
    */
    
    /**
     * Normalizes the default size properties; invalid values are
     * reverted to their defaults.
     */
    @Override
    public void normalize(JdbcDialect dialect, GroupSpec def, ConnectionProperties props) {
        
        setSizeProperty(props, "defaultbinarysize", "1.5x");
	setSizeProperty(props, "defaultvarcharsize", "1.5x");
    }
    
    /**
     * All normalization happens in normalize, so this check never throws.
     */
    @Override
    public void postProcess(JdbcDialect dialect, GroupSpec def, ConnectionProperties props) throws PhoenixException {
    }
        
    /**
     * Checks for any property error. Such errors are ignored here
     * and the property is reverted to its default value.
     * 
     * @param   props  The application properties to normalize.
     * @param   key    The key to lookup in the properties.
     * @param   dflt   The default value if the input value does
     *                 not exist or if it has an error.
     */
    private static final void setSizeProperty(ConnectionProperties props, String key, String dflt) {
        
        BigDecimal amt = null;
        String s = props.getString(key);
        
        if (SIZE_PATTERN.matcher(s).matches()) {
            amt = parseMultiplier(s);
        }
        
        // A value that does not parse, or lies outside (0, 100], reverts to the default, e.g. "0x"
        // or "250" becomes "1.5x"; exactly 100 is kept.
        if (amt == null || amt.compareTo(BigDecimal.ZERO) <= 0 || amt.compareTo(MAX_MULTIPLIER) > 0)
        {
            amt = parseMultiplier(dflt);
        }
       
        // Always stored with a lowercase x, e.g. "2" becomes "2x" and "2.50X" becomes "2.50x".
        props.set(key, (Object) (amt.toPlainString() + 'x'));
    }
    
    private static final BigDecimal parseMultiplier(String str) {
        
        try {
            // Only digits and dots are kept before parsing; a parse failure returns null so the
            // caller uses the default.
            return new BigDecimal(Strings.retainChars(str, "0123456789."));
        }
        catch (NumberFormatException ex) {
            return null;
        }
    }
}
