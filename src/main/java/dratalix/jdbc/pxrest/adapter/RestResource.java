/*
 * Describes one named REST endpoint: its URI, HTTP method, content type, label, body, parameters
 * and the path parameters written into its URI text. The constructor runs parseTemplate, which
 * uses skipScheme and appendSegments to walk the path segments and records each {name:default} or
 * {default} segment in queryParams. From that walk it builds a concrete URI with the defaults
 * filled in and a template that keeps {name} placeholders. deriveName later turns the template,
 * with its placeholder segments removed, or the URI into a name.
 */
package dratalix.jdbc.pxrest.adapter;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.core.AuthType;
import dratalix.autorestphoenix.api.core.Strings;

/**
 * A named rest resource, defined by a URI template with optional path parameters
 */
public class RestResource
{
    /**
     * Prefix for a bare {default} parameter with no segment before it; only the first segment can
     * lack one, so such a parameter is always named path_1.
     */
    private static final String PATH_PREFIX= "path_";

    /**
     * Matches a whole name ending in .json, .xml or .csv in any case; deriveName then cuts off
     * that last extension.
     */
    private static Pattern FILE_EXTENSION_PATTERN= Pattern.compile( ".*\\.(json|xml|csv)", Pattern.CASE_INSENSITIVE );

    private String name;
    private URI uri;
    private dratalix.autorestphoenix.api.core.AuthType method;
    private String contentType;
    private String label;
    /**
     * Null when the URI text had no path parameters; getTemplate then falls back to the URI's
     * text.
     */
    private String template;
    /**
     * Filled by parseTemplate with each path parameter's name mapped to its default value.
     */
    private Map<String, String> queryParams;
    private NameValuePair[] parameters;
    private String body;

    public RestResource( String name, String template ) throws URISyntaxException
    {
        this(name, template, AuthType.GET, null);
    }

    public RestResource( String name, String template, AuthType method, String contentType ) throws URISyntaxException
    {
        this.name= name;
        this.method= method;
        this.contentType= contentType;
        queryParams= new HashMap<>();
        // queryParams must exist before this call because parseTemplate returns without parsing
        // when given a null map; a null template also returns early and leaves uri null.
        parseTemplate( template, queryParams );
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name= name;
    }

    public URI getUri()
    {
        return uri;
    }

    public void setUri( URI uri )
    {
        this.uri= uri;
    }

    public dratalix.autorestphoenix.api.core.AuthType getMethod()
    {
        return method;
    }

    public void setMethod( dratalix.autorestphoenix.api.core.AuthType method )
    {
        this.method= method;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType( String contentType )
    {
        this.contentType= contentType;
    }

    /** The request body sent with a sample that has one (a #post member), else null. */
    public String getBody()
    {
        return body;
    }

    public void setBody( String body )
    {
        this.body= body;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel( String label )
    {
        this.label= label;
    }

    public Map<String, String> getQueryParams()
    {
        return queryParams == null ? Collections.emptyMap() : queryParams;
    }

    public String getTemplate()
    {
        return this.template== null ? uri.toString() : this.template;
    }

    /**
     * Analyse path and collect its path parameters
     */
    protected void parseTemplate( String text, Map<String, String> outParams ) throws URISyntaxException
    {
        if( text == null )
            return;

        if ( outParams == null ) {
            return;
        }

        int textLen= text.length();
        StringBuilder uri= new StringBuilder();
        StringBuilder template= new StringBuilder();

        int slashStart= skipScheme( text, textLen );
        int pathStart= text.indexOf( '/', slashStart + 1 );
        // With no '/' after the host, pathStart becomes the last index, so appendSegments runs no
        // loop, no parameters are found and the whole text becomes the URI.
        if( pathStart == -1 )
        {
            pathStart= textLen - 1;
        }
        // The query part, from the first '?', is kept out of segment parsing and copied back after
        // the path.
        int paramStart= text.indexOf( '?' );
        if( paramStart == -1 )
        {
            paramStart= textLen;
        }

        /* start with uri so far */
        uri.append( text.substring( 0, pathStart ) );
        template.append( text.substring( 0, pathStart ) );

        /* now (potentially) all segments (with optional arguments) */
        int ix= appendSegments( text, uri, template, outParams, pathStart, paramStart );

        if( outParams.isEmpty() )
        {
            this.uri= new URI( text );
        }
        else
        {
            if( ix < textLen )
            {
                uri.append( text.substring( ix ) );
                template.append( text.substring( ix ) );
            }
            try
            {
                this.uri= new URI( uri.toString() );
                this.template= template.toString();
            }
            catch( URISyntaxException e )
            {
                // A rebuilt URI that does not parse, for example because a default holds a space,
                // is wrapped in a PhoenixErrors error that carries the rebuilt text.
                throw PhoenixErrors.createError( null, e, 9811, new Object[] { uri.toString() } );
            }
        }
    }

    /**
     * Returns 0 when there is no ':', the colon's index plus 2 when "//" follows it, and the
     * colon's index otherwise. Text that ends right at the colon, as in "http:", throws
     * URISyntaxException.
     */
    private final int skipScheme( String text, int textLen ) throws URISyntaxException
    {
        int result= text.indexOf( ':' );
        if( result == -1 )
        {
            result= 0;
        }
        else if( textLen < result + 2 )
        {
            throw new URISyntaxException( "Invalid URI", text );

        }
        else if( text.charAt( result + 1 ) == '/' && text.charAt( result + 2 ) == '/' )
        {
            result+= 2;
        }
        return result;
    }

    /**
     * Walks the '/'-separated segments from start up to limit, copying each one into both
     * builders, and returns the index where it stopped so parseTemplate can copy the rest. A
     * segment counts as a parameter only when its only '{' is its first character and its first
     * '}' is its last.
     */
    private final int appendSegments( String path, StringBuilder uri, StringBuilder template, Map<String, String> outParameters, int start, int limit )
    {
        int ix= start;
        int argNum= 1;
        String lastTok= null;

        while( ix < limit - 1 )
        {
            int nix= path.indexOf( '/', ix + 1 );
            if( nix == -1 )
            {
                nix= limit;
            }
            String tok= path.substring( ix + 1, nix );

            uri.append( '/' );
            template.append( '/' );
            if( tok.lastIndexOf( '{' ) == 0 && tok.indexOf( '}' ) == tok.length() - 1 )
            {
                int parSep= tok.indexOf( ':' );
                // "{id:7}" gives name id and default 7. "{42}" after segment users gives name
                // users and default 42.
                String pName= parSep == -1 ? ( lastTok == null ? PATH_PREFIX + argNum : lastTok ) : tok.substring( 1, parSep );
                String pDefault= parSep == -1 ? tok.substring( 1, tok.length() - 1 ) : tok.substring( parSep + 1, tok.length() - 1 );
                if( parSep == -1 )
                    argNum++;
                outParameters.put( pName, pDefault );

                // The URI receives the default value while the template keeps the {name}
                // placeholder, so the two differ only in parameter segments.
                uri.append( pDefault );
                template.append( '{' ).append( pName ).append( '}' );
            }
            else
            {
                uri.append( tok );
                template.append( tok );
            }
            ix= nix;
            // lastTok is the raw previous segment, so in "/{a:1}/{2}" the second parameter is
            // named "{a:1}".
            lastTok= tok;
        }
        return ix;
    }

    public void setParameters( NameValuePair[] parameters )
    {
        this.parameters= parameters;
    }

    public NameValuePair[] getParameters()
    {
        return parameters;
    }

    public String deriveName()
    {
        String result= null;
        URI use= null;
        try
        {
            use= template != null ? new URI( template.replaceAll( "/\\{[^}]+\\}", "" ) ) : uri;
        }
        catch( URISyntaxException e )
        {
            throw PhoenixErrors.uriSyntaxError( e );
        }

        // Scheme-less, file and res URIs use the file name, with the extension cut off only when
        // the dot is after index 1 and is not the last character. "data/orders.json" gives
        // "orders", while ".hidden" keeps its dot and ends up as "_hidden".
        if( use.getScheme() == null || use.getScheme().equals( "file" ) || use.getScheme().equals( "res" ) )
        {
            File base= new File( use.getSchemeSpecificPart() );
            result= base.getName();
            int dotix= result.lastIndexOf( '.' );
            int slix= result.lastIndexOf( '/' );
            if( dotix > 1 && dotix < result.length() - 1 && ( slix == -1 || dotix > slix ) )
            {
                result= result.substring( slix + 1, dotix );
            }
        }
        else
        {
            String path= use.getPath();
            result= Strings.trim( path, '/' ).replace( '/', '_' ).replace( "{", "" );
            // A path with no letters, for example only digits, is prefixed, so "123" becomes
            // "URL_123".
            if( !containsLetter( result ) )
            {
                result= "URL_" + result;
            }
        }
        // Runs for both branches, so an http path such as "/v1.2/data.csv" loses ".csv" and its
        // remaining dot becomes '_', giving "v1_2_data".
        Matcher m= FILE_EXTENSION_PATTERN.matcher( result );
        if( m.matches() )
        {
            result= result.substring( 0, result.lastIndexOf( '.' ) );
        }
        return result.replace( '.', '_' );
    }

    private static boolean containsLetter( String text )
    {
        for( int ix= 0; ix < text.length(); ix++ )
        {
            if( Character.isLetter( text.charAt( ix ) ) )
            {
                return true;
            }
        }
        return false;
    }
}
