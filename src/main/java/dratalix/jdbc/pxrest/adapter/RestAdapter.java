/*
 * Holds the schema of a REST service: it loads it from the service, restores it from saved XML
 * attributes and saves it as a JSON map file. loadMetadata tries the OData, JSDO, OpenAPI and
 * fallback loaders in turn and records the syntax of the one that succeeded. buildJson writes
 * paging settings, host, version, syntax, HTTP status rules and every operation that has paths,
 * and saveMetadata hands those bytes to writeFile. Subclasses name the root group, which also
 * serves as the schema name and which ensureRootGroup and findGroup create on demand.
 */
package dratalix.jdbc.pxrest.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.ZephyrMetadata;
import dratalix.autorestphoenix.api.core.DurationFormatter;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.PagingConfig;
import dratalix.autorestphoenix.api.core.StatusRule;
import dratalix.autorestphoenix.api.metadata.AbstractSchemaBuilder;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.metadata.MetadataLoader;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.schematool.MappedSchema;
import dratalix.autorestphoenix.jdbc.CloudConnection;
import dratalix.autorestphoenix.sql.lib.FileAccess;
import dratalix.jdbc.pxrest.scanner.TypeMappingOptions;

/**
 * Metadata schema for a REST source.
 */
public abstract class RestAdapter extends ZephyrMetadata
{
   
   public static final String NAMESPACE_URI = "http://datadirect.com/cloud/native/autorest";
   public static final String NAMESPACE_PREFIX = "r";


   /**
    * Name of the operation that ensureRootGroup places in the root group, with an integer key ID
    * and a longvarchar CONTENT column.
    */
   public static final String CONFIG_RESOURCE_NAME = "_CONFIGURATION";

   /**
    * Service version.
    */
   protected String version;

   /**
    * RESTY is the default and is never written out: writeAttributes and buildJson emit the syntax
    * only when it differs, and readAttributes falls back to it.
    */
   private RestProcessorType syntax = RestProcessorType.RESTY;


   /**
    * Name extraction pattern.
    */
   private Pattern pattern;

   /**
    * Null when no paging settings were read or set, in which case no paging data is written.
    */
   private PagingSpec config;
   
   
   public RestAdapter(MetaDatabase database, JdbcDialect dialect, ConnectionProperties props)
   {
      super(database, dialect, props);
   }


   @Override
   protected AbstractSchemaBuilder createMetadata()
   {
      return new ResourceGroup(this);
   }


   @Override
   protected void writeAttributes(XMLStreamWriter out) throws XMLStreamException
   {
      super.writeAttributes(out);
      out.writeNamespace(NAMESPACE_PREFIX, NAMESPACE_URI);
      if (config != null)
         config.writeXml(out);
      if (syntax != RestProcessorType.RESTY)
         out.writeAttribute("restSyntax", syntax.toString());
   }


   @Override
   public void readAttributes(XMLStreamReader in) throws XMLStreamException
   {
      super.readAttributes(in);
      // Empty settings leave config as it was.
      PagingConfig.PagingSettings pspec = PagingSpec.readXml(in);
      if (!pspec.isEmpty())
         config = new PagingSpec(pspec);

      String s = in.getAttributeValue(null, "restSyntax");
      // Reset before matching, so a missing or unknown restSyntax attribute yields RESTY; the
      // match ignores case.
      setSyntax(RestProcessorType.RESTY);
      for (RestProcessorType rs : RestProcessorType.values())
         if (rs.toString().equalsIgnoreCase(s))
            {
               setSyntax(rs);
               break;
            }
   }


   @Override
   protected void loadMetadata(AbstractSession session)
   {
      loadMetadata(session, false);
   }


   @SuppressWarnings("unused")
   @Override
   protected void loadMetadata(AbstractSession s, boolean refresh)
   {
      // The session must be a RestConnection; openSession supplies the service URI, which may be
      // null.
      RestConnection session = (RestConnection)s;
      URI uri = session.openSession();
      TypeMappingOptions options = session.getScanner();

      JsonNode spec = null;
      boolean loaded = false;

      if (log.isFine())
         {
            log.reset();
            if (uri != null)
               log.addString("uri", uri.toString());
            log.logMessage(Level.FINE, "init-add");
         }

      // Each later loader runs only if none before it succeeded: OData sniffing, then JSDO and
      // OpenAPI on the fetched document, then the fallback reader, which gets the loader and
      // document even when they are null.
      loaded = new ODataMetadataLoader(this).sniff(s, uri);
      MetadataLoader loader = null;
      // The document is fetched only when OData did not match and a URI is known; an I/O failure
      // becomes a driver error.
      if (!loaded && uri != null)
         {
            loader = new MetadataLoader();
            try
               {
                  spec = loader.loadRest(s, uri.toString());
               }
            catch (IOException e)
               {
                  throw PhoenixErrors.ioError(e);
               }
         }

      if (!loaded && spec != null)
         {
            loaded = new JsdoLoader(this).loadSchemas(s, options, uri, spec);
            if (loaded)
               syntax = RestProcessorType.DSO;
         }
      if (!loaded && spec != null)
         {
            loaded = new OpenApiParser(this).parseDocument(s, options, uri, spec);
            if (loaded)
               syntax = RestProcessorType.OPENAPI;
         }
      if (!loaded)
         loaded = createFallbackReader().initialize(s, options, loader, spec);
      // No loader succeeded, so loading fails with an error carrying the URI.
      if (!loaded)
         throw PhoenixErrors.createError(9809, uri);

      // A UrlParameter or HttpHeader authenticator needs the authparam or authheader option
      // respectively; for example, HttpHeader without authheader fails with an error naming both.
      // Other authenticator names need no option.
      String authType = s.getAuthenticator().getName();
      String authProp = null;
      switch (authType)
      {
         case "UrlParameter":
            authProp = "authParam";
            break;
         case "HttpHeader":
            authProp = "authHeader";
            break;
         default:
            break;
      }

      if (authProp != null && !hasOption(authProp.toLowerCase()))
         throw PhoenixErrors.createError(9810, authType, authProp);
   }


   /**
    * The last loader tried by loadMetadata; subclasses may override it, and by default it is a
    * plain RestLoader.
    */
   protected RestLoader createFallbackReader()
   {
      return new RestLoader(this);
   }


   public byte[] serialize(AbstractSession session, TypeMappingOptions options)
   {
      JsonNode root = buildJson(options);

      // Without prettyprint the compact Jackson writer is tried first; if it throws, control falls
      // through to the formatter below, which is also the path taken when prettyprint is set.
      boolean pp = session.getDefaultProperties().getBoolean("prettyprint");

      if (!pp)
         try
            {
               return Strings.MAPPER.writer().writeValueAsBytes(root);
            }
         catch (JsonProcessingException e)
         {
            // NOP - we'll use the slow way below
         }

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DurationFormatter.writeJson(out, root, -1);
      return out.toByteArray();
   }


   @Override
   public void loadMetadata(AbstractSession session, ArrayList<MappedSchema> entries)
   {
      // The root group and its configuration resource must exist before the superclass loads the
      // given entries.
      ensureRootGroup();
      super.loadMetadata(session, entries);
   }


   @Override
   public void saveMetadata(AbstractSession session)
   {
      FileAccess fileStore = database.getSession().files();
      // Nothing is written to a read-only store. Inside this branch the last argument to writeFile
      // is always true, so the file is overwritten without comparison or backup.
      if (!fileStore.isReadOnly())
         {
            byte[] bytes = serialize(session, ((RestConnection)session).getScanner());
            writeFile(fileStore, database.getName4() + ".rest", bytes, !fileStore.isReadOnly());
         }
   }


   public JsonNode buildJson(TypeMappingOptions options)
   {
      ObjectNode root = Strings.MAPPER.createObjectNode();
      // Top-level settings use keys starting with #; operations then write into the same root
      // object.
      if (getConfig() != null)
         getConfig().writeJson(root, null);
      if (!Strings.isBlank(baseUrl))
         root.put("#hostname", baseUrl);
      if (!Strings.isBlank(version))
         root.put("#version", version);
      if (syntax != RestProcessorType.RESTY)
         root.put("#syntax", syntax.toString());

      // The #http array is written whenever actions exists, even if addHttpRules finds no rules to
      // put in it.
      if (actions != null)
         {
            ArrayNode array = Strings.MAPPER.createArrayNode();
            root.set("#http", array);
            addHttpRules(array);
         }

      for (int f = 0; f < getTableCount(); ++f)
         {
            ResourceGroup group = (ResourceGroup)getTable(f);

            for (int g = 0; g < group.getColumnCount(); ++g)
               {
                  RestOperation op = (RestOperation)group.getColumn(g);
                  // Operations with no paths are left out of the file.
                  if (op.getPaths() != null && op.getPaths().length > 0)
                     op.writeJson(root, options);
               }
         }
      return root;
   }


   private final void addHttpRules(ArrayNode array)
   {
      // Rule keys pack an operation and a status code as ordinal * 1000 + code: if an operation's
      // ordinal is 2, key 2404 falls in 2000..2999 and is written as #code 404 for it. Rules come
      // out grouped by operation in enum order, and DELETE, INSERT and UPDATE rules are never
      // written.
      for (OperationKind n : OperationKind.values())
      {
         if (n == OperationKind.DELETE || n == OperationKind.INSERT || n == OperationKind.UPDATE)
            // do not bother with these...
            continue;
         for (Map.Entry<Integer, List<StatusRule>> e : actions.entrySet())
            if (e.getKey() >= n.ordinal() * 1000 && e.getKey() < (n.ordinal() + 1) * 1000)
               for (StatusRule r : e.getValue())
                  {
                     ObjectNode x = Strings.MAPPER.createObjectNode();
                     x.put("#code", e.getKey() % 1000);
                     x.put("#operation", n.toString());
                     x.put("#action", r.getStatus().toString());
                     if (r.getMatch() != null)
                        x.put("#match", r.getMatch());
                     if (r.getMessage() != null)
                        x.put("#message", r.getMessage());
                     array.add(x);
                  }
      }

   }


   /**
    * Writes the metadata as a JSON file.
    */
   protected void writeFile(FileAccess fileStore, String fileName, byte[] bytes, boolean success)
   {
      // The existing file is compared only when success is false; the ForceNew create-map option
      // skips the comparison and deletes the old file instead.
      if (!success && fileStore.exists(fileName))
         // compare with the existing file
         if (!"ForceNew".equalsIgnoreCase(CloudConnection.getCreateMapOption(database.getSession().settings.getProperties())))
            {
               try (InputStream in = fileStore.openInputStream(fileName))
                  {
                     byte[] prev = Strings.readBytes(in, null);

                     // A leading UTF-8 byte-order mark is stripped from the saved file so that it
                     // alone does not make equal content compare as different.
                     if (prev.length >= 3 && prev[0] == (byte)0xEF && prev[1] == (byte)0xBB && prev[2] == (byte)0xBF)
                        {
                           byte[] pb = new byte[prev.length - 3];
                           System.arraycopy(prev, 3, pb, 0, pb.length);
                           prev = pb;
                        }
                     if (Arrays.equals(prev, bytes))
                        // same as existing file. We're done
                        return;

                  }
               catch (IOException e)
               {
                  throw PhoenixErrors.ioError(e);
               }
               // When the content differs, the previous file becomes the .rest.bak file, replacing
               // any earlier backup, before the new one is written.
               String bakName = database.getName4() + ".rest.bak";
               fileStore.delete(bakName);
               fileStore.rename(fileName, bakName);
            }
         else
            fileStore.delete(fileName);
      try (OutputStream out = fileStore.openOutputStream(fileName, false))
      {
         out.write(bytes);
      }
      catch (IOException e)
      {
         // failed to write schema file
         throw PhoenixErrors.ioError(e);
      }
   }


   private final void ensureRootGroup()
   {
      // A missing root group is created, and it is marked root only if no tables exist yet.
      ResourceGroup rs = (ResourceGroup)findTable(rootGroupName());
      if (rs == null)
         {
            rs = new ResourceGroup(this);
            rs.setName(rootGroupName());
            rs.setRoot(getTableCount() == 0);
            addGroup(rs);
         }

      // The configuration resource is added only when the group lacks it.
      RestOperation op = (RestOperation)rs.findColumn(CONFIG_RESOURCE_NAME);
      if (op == null)
         {
            ObjectNode rm = Strings.MAPPER.createObjectNode();
            rm.put("ID", "integer,#key");
            rm.put("CONTENT", "longvarchar");
            op = new RestOperation(rs, CONFIG_RESOURCE_NAME, rm, null);
            rs.addEntry(op);
         }
   }


   protected abstract String rootGroupName();
   

   final ResourceGroup findRootGroup(ArrayList<AbstractSchemaBuilder> groups, boolean create)
   {
      return findGroup(groups, rootGroupName(), create);
   }


   /**
    * Groups match by exact, case-sensitive name. When none matches, null is returned unless create
    * is set; then a new group is appended, and it becomes the root only if the list was empty.
    */
   final ResourceGroup findGroup(ArrayList<AbstractSchemaBuilder> groups, final String groupName, boolean create)
   {
      for (AbstractSchemaBuilder gd : groups)
         if (gd.getName().equals(groupName))
            return (ResourceGroup)gd;
      if (!create)
         return null;
      ResourceGroup root = new ResourceGroup(this);
      root.setName(groupName);
      if (groups.isEmpty())
         root.setRoot(true);
      groups.add(root);
      return root;
   }


   /**
    * Stores the service version, which buildJson writes as #version when not blank.
    */
   final void removeOption(String value)
   {
      this.version = value;
   }


   final void setConfig(PagingSpec config)
   {
      this.config = config;
   }


   public PagingSpec getConfig()
   {
      return config;
   }


   @Override
   public String getNameSuffix()
   {
      return null;
   }


   /** REST services have no catalogs. */
   @Override
   public String getCatalogName()
   {
      return null;
   }


   /**
    * The root group's name doubles as the schema name.
    */
   @Override
   public String getSchemaName()
   {
      return rootGroupName();
   }


   /** 1 when the dialect is read-only, else 0. */
   @Override
   public int getMode()
   {
      return getConnection().isReadOnly() ? 1 : 0;
   }


   @Override
   public String getQuoteChar()
   {
      return "\"";
   }


   /**
    * Read by PatternNameMapper.withSource; null leaves names unchanged.
    */
   public void setPattern(Pattern pattern)
   {
      this.pattern = pattern;
   }


   public Pattern getPattern()
   {
      return pattern;
   }


   public RestProcessorType getSyntax()
   {
      return syntax;
   }


   public void setSyntax(RestProcessorType syntax)
   {
      this.syntax = syntax;
   }

}
