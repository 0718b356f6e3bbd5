/*
 * Extends ParamBuffer, whose text (super.toString()) serves as the request URL, with an HTTP
 * method, an optional byte body, a header group and an attribute map keyed by MetadataField. The
 * header group and attribute map are created on first use. toHttpRequest turns the URL and body
 * into an Apache HttpRequestBase through the method, and the stored headers reach a request only
 * through applyHeaders. The static helpers urlDecode and encode convert between escaped and plain
 * URL text.
 */
package dratalix.jdbc.pxrest.adapter;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import dratalix.autorestphoenix.api.ParamBuffer;
import dratalix.autorestphoenix.api.core.AuthType;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.type.BinaryCodec;

/**
 * A rest request: URL with method, optional body, headers and attributes.
 */
public class UrlCodec extends ParamBuffer
{
    /**
     * Null means no body; setBody(byte[]) stores the caller's array itself.
     */
    private byte[] body;
    private AuthType method;
    private Map<MetadataField, Object> attributes;
    private HeaderGroup headers;

    /**
     * Constructor for cloning
     *
     * @param other
     */
    public UrlCodec( UrlCodec other )
    {
        // The copy gets its own header group and attribute map, so later changes to them stay with
        // the copy, but the body array is shared with the original.
        super( other );
        method= other.method;
        body= other.body;
        if( other.headers == null )
        {
            headers= null;
        }
        else
        {
            headers= new HeaderGroup();
            headers.setHeaders( other.headers.getAllHeaders() );
        }
        if( other.attributes == null )
        {
            attributes= null;
        }
        else
        {
            attributes= new HashMap<>( other.attributes );
        }
    }

    /**
     * Headers and attributes start null here and are created on the first addHeader, setAttribute
     * or putAttributes call.
     */
    public UrlCodec( AuthType requestMethod, ParamBuffer source )
    {
        super( source );
        method= requestMethod;
        body= null;
        headers= null;
    }

    public UrlCodec( AuthType requestMethod, URI uri )
    {
        super( uri );
        method= requestMethod;
        body= null;
    }

    @Override
    public UrlCodec clone()
    {
        return new UrlCodec( this );
    }

    public void setBody( CharSequence text )
    {
        body= text == null ? null : Strings.toBytes( text );
    }

    public void setBody( byte [ ] bytes )
    {
        body= bytes;
    }

    public boolean hasBody()
    {
        return body != null;
    }

    public AuthType getMethod()
    {
        return method;
    }

    /**
     * Uses super.toString() rather than this.toString(), whose override adds the method and body.
     * No headers are passed here, so callers attach them with applyHeaders on the returned
     * request.
     */
    public HttpRequestBase toHttpRequest()
    {
        if( body == null )
        {
            return method.createRequest( super.toString(), null );
        }
        else
        {
            return method.createRequest( super.toString(), new ByteArrayEntity( body ) );
        }
    }

    @Override
    public String toString()
    {
        if( method ==  AuthType.GET && body == null )
        {
            return super.toString();
        }

        StringBuilder _this= new StringBuilder();

        if( method !=  AuthType.GET )
        {
            _this.append( method.toString() ).append( ' ' );
        }
        _this.append( super.toString() );
        if( body != null )
        {
            _this.append( '\n' ).append( new String( body, Strings.CHARSET ) );
        }
        return _this.toString();
    }

    /**
     * Decodes '+' and %XX escapes of the given sequence.
     * Returns the sequence unchanged if nothing was decoded.
     */
    public static String urlDecode( CharSequence text )
    {
        // Only '+' and valid escapes mark the text as changed. An invalid or too-short escape,
        // such as "%G1" or a trailing "%4", keeps its '%', and the characters after it are read as
        // plain text.
        StringBuilder decoded= new StringBuilder();

        boolean resolved= false;
        int len= text.length();
        for( int ix= 0; ix < len; ix++ )
        {
            char ch= text.charAt( ix );
            if( ch == '+' )
            {
                resolved= true;
                decoded.append( ' ' ); /* a '+' in an URL is interpreted as 'space' */
            }
            else if( ch == '%' && ix + 2 < len )
            {
                int hi= BinaryCodec.hexDigit( text.charAt( ix + 1 ) );
                int lo= BinaryCodec.hexDigit( text.charAt( ix + 2 ) );
                if( hi >= 0 && lo >= 0 )
                {
                    // Each escape becomes one char of code hi*16+lo, so "%2F" is 2*16+15 = 47,
                    // which is '/', and "a+b%2Fc" decodes to "a b/c".
                    ch= ( char )( hi * 16 + lo );
                    resolved= true;
                    ix+= 2;
                }
                decoded.append( ch );
            }
            else
            {
                decoded.append( ch );
            }
        }
        return resolved ? decoded.toString() : text.toString();
    }

    /**
     * Percent-encodes (as UTF-8) the characters a URI may not hold as they are, such as spaces,
     * quotes and non-ASCII letters; reserved characters and existing %XX escapes stay as they are.
     * For example "/a b/caf\u00e9?q=x y" gives "/a%20b/caf%C3%A9?q=x%20y".
     */
    public static String encode( CharSequence text )
    {
        StringBuilder encoded= new StringBuilder();
        // Works on the encoded bytes, so a non-ASCII character becomes one %XX per byte.
        for( byte b : text.toString().getBytes( Strings.CHARSET ) )
        {
            // Masking turns Java's signed byte into 0..255, so every byte of a multibyte character
            // is at least 128 and is escaped.
            int c= b & 0xff;
            // Printable ASCII from '!' to '~' passes except for the listed characters. '%' is not
            // listed, so existing escapes pass through. A space, 32, fails c > ' ' and becomes
            // "%20": 32 >> 4 is 2 and 32 & 15 is 0.
            if( c > ' ' && c < 127 && "\"<>\\^`{|}".indexOf( c ) == -1 )
            {
                encoded.append( ( char ) c );
            }
            else
            {
                encoded.append( '%' ).append( "0123456789ABCDEF".charAt( c >> 4 ) ).append( "0123456789ABCDEF".charAt( c & 15 ) );
            }
        }
        return encoded.toString();
    }

    /**
     * Creates the map on first use and returns the value previously stored for the field, or null.
     */
    public Object setAttribute( MetadataField field, Object value )
    {
        if( attributes == null )
        {
            attributes= new HashMap<>();
        }
        return attributes.put( field, value );
    }

    public Object getAttribute( MetadataField field )
    {
        return attributes == null ? null : attributes.get( field );
    }

    public Map<MetadataField, Object> getAttributes()
    {
        // Null until an attribute has been set or put.
        return attributes;
    }

    /**
     * The first call copies the given map; later calls merge into the existing one, replacing
     * values for equal keys.
     */
    public void putAttributes( Map<MetadataField, Object> map )
    {
        if( attributes == null )
        {
            attributes= new HashMap<>( map );
        }
        else
        {
            attributes.putAll( map );
        }
    }

    public void addHeader( String key, String value )
    {
        if( headers == null )
        {
            headers= new HeaderGroup();
        }
        // updateHeader replaces the first header with the same name, ignoring case, or appends a
        // new one, so adding a key twice keeps one header with the latest value.
        headers.updateHeader( new BasicHeader( key, value ) );
    }

    public void applyHeaders( HttpRequestBase request )
    {
        if( headers == null )
            return;

        for( Header h : headers.getAllHeaders() )
        {
            // setHeader overwrites any header of the same name already on the request, so the
            // stored headers win over ones set earlier.
            request.setHeader( h );
        }
    }
}
