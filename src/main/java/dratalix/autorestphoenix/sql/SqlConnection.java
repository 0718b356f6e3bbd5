package dratalix.autorestphoenix.sql;

import java.io.File;
import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.io.CompoundValue;
import dratalix.autorestphoenix.api.io.RowBatch;
import dratalix.autorestphoenix.api.metadata.Context;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.metadata.Table;
import dratalix.autorestphoenix.jdbc.CloudConnection;
import dratalix.autorestphoenix.sql.persist.PersistSettings;
import dratalix.jdbc.autorestbase.ColumnDescriptor;
import dratalix.jdbc.autorestbase.StatementResult;
import dratalix.jdbc.autorestbase.TableDescriptor;

/**
 * One connection of the SQL engine in this JVM: it opens the schema map of the settings through
 * MetaDatabase, keeps the adapter sessions that MetaDatabase opens, runs statements on them
 * ({@link SqlStatement}) and holds the transaction state. Changes made while a transaction is
 * open wait for commit.
 */
public class SqlConnection implements EngineCalls
{
   private final ConnectionContext context;
   private final MetaDatabase database;
   private final CompoundValue sessions;
   private final String user;
   final int callLimit;
   final int callLimitBehavior;
   final boolean readOnly;
   private boolean autoCommit = true;
   private boolean transactional = true;
   private final List<RowBatch> pendingBatches = new ArrayList<>();
   private final List<AbstractDriverConnection> pendingSessions = new ArrayList<>();

   /**
    * @param settings the cloud settings (adapter, connection string, map user, create mode...)
    * @param dir path of the schema map files without their extension
    * @param callLimit service calls allowed per statement, 0 for no limit
    * @param callLimitBehavior 1: a statement over the limit fails; 2: it returns the rows read
    */
   public SqlConnection(PersistSettings settings, String dir, int callLimit, int callLimitBehavior, boolean readOnly) throws EngineException
   {
      this.callLimit = callLimit;
      this.callLimitBehavior = callLimitBehavior;
      this.readOnly = readOnly;
      String adapter = settings.getString("cloudadapter");
      String dbName = settings.getString("databasename");
      if (dbName == null || dbName.isEmpty())
         dbName = adapter;
      user = settings.getString("clouduser");
      context = new ConnectionContext(dbName);
      ConnectionContext previous = context.enter(null);
      try
      {
         String persistence = settings.getString("persistenceinfo");
         int dsid = 0;
         try
         {
            dsid = Integer.parseInt(String.valueOf(settings.getString("persistenceid")));
         }
         catch (NumberFormatException e)
         {
            dsid = 0;
         }
         boolean inMemory = "Session".equalsIgnoreCase(CloudConnection.getCreateMapOption(settings.getProperties()));
         ConnectionManager files = new ConnectionManager(new File(dir).getAbsoluteFile().getParent(), persistence, dsid, inMemory,
               Logger.getLogger("datadirect.cloud.sql." + dbName));
         files.settings = settings;
         database = new MetaDatabase(adapter, dbName, dir);
         sessions = database.open(settings, files);
         sessions.setConnection(context);
         for (int i = 0; i < sessions.getChildCount(); i++)
            if (!context.connections.contains(sessions.get(i)))
               context.connections.add(sessions.get(i));
      }
      catch (RuntimeException e)
      {
         throw EngineException.from(e);
      }
      finally
      {
         context.leave(previous);
      }
   }

   ConnectionContext getContext()
   {
      return context;
   }

   CompoundValue getSessions()
   {
      return sessions;
   }

   /** The tables of the schema map. */
   List<Table> tables()
   {
      Context map = database.getMetaMap();
      List<Table> result = new ArrayList<>();
      for (int i = 0; i < map.getTableCount(); i++)
         result.add(map.getTable(i));
      return result;
   }

   /** The schema of a table: its own, else the default schema of the map user. */
   String schemaOf(Table t)
   {
      return t.getSchemaName() != null ? t.getSchemaName() : database.getSchemaName(user);
   }

   /** The table of a name, optionally schema-qualified; names compare without case. */
   Table findTable(String schema, String name) throws EngineException
   {
      for (Table t : tables())
         if (t.getName().equalsIgnoreCase(name) && (schema == null || schema.equalsIgnoreCase(schemaOf(t))))
            return t;
      throw dratalix.autorestphoenix.sql.error.SqlErrors.notFound(true, schema == null ? name : schema + "." + name);
   }

   /** The adapter session that reads a table. */
   AbstractDriverConnection sessionFor(Table table)
   {
      AbstractDriverConnection s = sessions.getChildByKey(table.getName());
      return s != null ? s : sessions.get(0);
   }

   /** The JDBC type of a column, from the name of its data type. */
   static int jdbcType(MetadataField field)
   {
      String t = field.getDataType() == null ? "VarChar" : field.getDataType().name();
      switch (t)
      {
         case "Boolean":
         case "Simple":
            return Types.BOOLEAN;
         case "Bit":
            return Types.BIT;
         case "TinyInt":
            return Types.TINYINT;
         case "SmallInt":
            return Types.SMALLINT;
         case "Integer":
         case "Position":
            return Types.INTEGER;
         case "BigInt":
            return Types.BIGINT;
         case "Real":
            return Types.REAL;
         case "Float":
            return Types.FLOAT;
         case "Double":
            return Types.DOUBLE;
         case "Decimal":
            return Types.DECIMAL;
         case "Numeric":
            return Types.NUMERIC;
         case "Char":
            return Types.CHAR;
         case "LongVarChar":
         case "Clob":
            return Types.LONGVARCHAR;
         case "Binary":
            return Types.BINARY;
         case "VarBinary":
            return Types.VARBINARY;
         case "LongVarBinary":
         case "Blob":
            return Types.LONGVARBINARY;
         case "Date":
            return Types.DATE;
         case "Time":
         case "TimeWithTimeZone":
            return Types.TIME;
         case "Timestamp":
         case "TimestampWithTimeZone":
            return Types.TIMESTAMP;
         default:
            return Types.VARCHAR;
      }
   }

   static ColumnDescriptor describe(Table table, MetadataField f, String label)
   {
      int type = jdbcType(f);
      int precision = f.getWidth();
      if (precision <= 0)
         precision = type == Types.INTEGER ? 10 : type == Types.BIGINT ? 19 : type == Types.DOUBLE || type == Types.FLOAT ? 15
               : type == Types.BOOLEAN || type == Types.BIT ? 1 : type == Types.TIMESTAMP ? 29 : type == Types.DATE ? 10 : type == Types.TIME ? 8 : 32000;
      return new ColumnDescriptor(table == null ? null : table.getName(), f.getName(), label, type, JDBCType.valueOf(type).getName(), precision,
            Math.max(f.getScale(), 0), !f.isRequired());
   }

   /** The columns a SELECT * gives: all but the hidden ones. */
   static List<MetadataField> visibleColumns(Table t)
   {
      List<MetadataField> result = new ArrayList<>();
      for (int i = 0; i < t.getColumnCount(); i++)
         if (!t.getColumn(i).isHidden())
            result.add(t.getColumn(i));
      return result;
   }

   /**
    * A value as the engine hands it to JDBC: numbers, text, booleans, bytes and dates stay as they
    * are; any other adapter value becomes its text.
    */
   static Object normalize(Object v)
   {
      if (v == null || v instanceof String || v instanceof Boolean || v instanceof byte[] || v instanceof java.util.Date)
         return v;
      if (v instanceof Integer || v instanceof Short || v instanceof Byte)
         return ((Number) v).longValue();
      if (v instanceof Long || v instanceof Double || v instanceof BigDecimal)
         return v;
      if (v instanceof Float)
         return ((Float) v).doubleValue();
      if (v instanceof Number)
         return new BigDecimal(v.toString());
      return v.toString();
   }

   /**
    * A value of a column as JDBC reads it: normalized, dates and times as java.sql values at the
    * wall-clock time of their own offset (the adapter gives them as epoch seconds with an offset
    * or as ISO text such as 2024-03-01T10:15Z), and
    * numbers given as text as numbers. Text that does not parse stays text.
    */
   static Object normalize(Object v, MetadataField field)
   {
      if (v instanceof dratalix.autorestphoenix.sql.types.OffsetTimestamp)
      {
         dratalix.autorestphoenix.sql.types.OffsetTimestamp o = (dratalix.autorestphoenix.sql.types.OffsetTimestamp) v;
         java.time.OffsetDateTime t = java.time.OffsetDateTime.ofInstant(java.time.Instant.ofEpochSecond(o.getSeconds(), o.getNanos()),
               java.time.ZoneOffset.ofTotalSeconds(o.getOffsetSeconds()));
         int type = jdbcType(field);
         // a date keeps the calendar day it has at its own offset
         return type == Types.DATE ? java.sql.Date.valueOf(t.toLocalDate()) : type == Types.TIME ? java.sql.Time.valueOf(t.toLocalTime())
               : java.sql.Timestamp.valueOf(t.toLocalDateTime());
      }
      else if (v instanceof dratalix.autorestphoenix.sql.types.IntervalValue)
      {
         dratalix.autorestphoenix.sql.types.IntervalValue i = (dratalix.autorestphoenix.sql.types.IntervalValue) v;
         return java.sql.Time.valueOf(java.time.LocalTime.ofSecondOfDay(Math.floorMod(i.getSeconds(), 86400)));
      }
      v = normalize(v);
      if (!(v instanceof String))
         return v;
      String s = ((String) v).trim();
      int type = jdbcType(field);
      try
      {
         switch (type)
         {
            case Types.DATE:
               return java.sql.Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
            case Types.TIME:
               return java.sql.Time.valueOf(java.time.LocalTime.parse(s.length() > 8 && s.charAt(8) != '.' ? s.substring(0, 8) : s));
            case Types.TIMESTAMP:
               try
               {
                  return java.sql.Timestamp.valueOf(java.time.OffsetDateTime.parse(s).toLocalDateTime());
               }
               catch (java.time.format.DateTimeParseException e)
               {
                  return java.sql.Timestamp.valueOf(java.time.LocalDateTime.parse(s.replace(' ', 'T')));
               }
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.BIT:
            case Types.BOOLEAN:
               return SqlStatement.convert(s, field);
            default:
               return v;
         }
      }
      catch (RuntimeException | EngineException e)
      {
         return v;
      }
   }

   @Override
   public synchronized StatementResult execute(String sql, Object[] params, int maxRows, int fetchSize) throws EngineException
   {
      ConnectionContext previous = context.enter(sql);
      try
      {
         return new SqlStatement(this, sql, params).execute(maxRows, fetchSize);
      }
      catch (PhoenixException e)
      {
         throw EngineException.from(e);
      }
      finally
      {
         context.leave(previous);
      }
   }

   /**
    * Hands a change to its session now, or keeps it for commit while a transaction is open.
    * Returns the count of rows done (0 while it waits).
    */
   int apply(AbstractDriverConnection session, RowBatch batch) throws EngineException
   {
      if (readOnly)
         throw new EngineException("The connection is read-only", "25006", 0, null);
      if (!autoCommit || !transactional)
      {
         pendingSessions.add(session);
         pendingBatches.add(batch);
         return 0;
      }
      return session.executeBatch(batch);
   }

   @Override
   public synchronized List<TableDescriptor> getTables() throws EngineException
   {
      List<TableDescriptor> result = new ArrayList<>();
      try
      {
         for (Table t : tables())
         {
            List<ColumnDescriptor> cols = new ArrayList<>();
            for (MetadataField f : visibleColumns(t))
               cols.add(describe(t, f, f.getName()));
            MetadataField[] keys = t.getKeyColumns();
            String[] keyNames = new String[keys == null ? 0 : keys.length];
            for (int i = 0; i < keyNames.length; i++)
               keyNames[i] = keys[i].getName();
            result.add(new TableDescriptor(schemaOf(t), t.getName(), cols.toArray(new ColumnDescriptor[0]), keyNames));
         }
      }
      catch (PhoenixException e)
      {
         throw EngineException.from(e);
      }
      return result;
   }

   @Override
   public String getUserName()
   {
      return user;
   }

   @Override
   public synchronized void setAutoCommit(boolean value) throws EngineException
   {
      if (value && !autoCommit)
         commit();
      autoCommit = value;
      for (AbstractDriverConnection s : context.connections)
         s.setAutoCommit(value);
   }

   /** Sends the changes kept since the last commit; on a failure the rest are dropped. */
   @Override
   public synchronized void commit() throws EngineException
   {
      EngineErrorChain chain = null;
      try
      {
         for (int i = 0; i < pendingBatches.size(); i++)
         {
            try
            {
               pendingSessions.get(i).executeBatch(pendingBatches.get(i));
            }
            catch (PhoenixException e)
            {
               if (chain == null)
                  chain = new EngineErrorChain("Commit failed", "40000", 0);
               chain.add(new dratalix.autorestphoenix.sql.result.ResultError(String.valueOf(e.getMessage()), e.getSqlState(), e.getErrorCode()));
            }
         }
      }
      finally
      {
         pendingBatches.clear();
         pendingSessions.clear();
      }
      if (chain != null)
         throw chain;
   }

   @Override
   public synchronized void rollback()
   {
      pendingBatches.clear();
      pendingSessions.clear();
   }

   /**
    * False opens a transaction (changes wait for commit); true closes it and sends them.
    */
   @Override
   public synchronized void setTransactional(boolean value) throws EngineException
   {
      transactional = value;
      if (value && autoCommit)
         commit();
   }

   @Override
   public EngineException[] getErrors()
   {
      PhoenixException[] warnings = context.drainWarnings();
      EngineException[] result = new EngineException[warnings.length];
      for (int i = 0; i < warnings.length; i++)
         result[i] = EngineException.from(warnings[i]);
      return result;
   }

   @Override
   public synchronized void close()
   {
      pendingBatches.clear();
      pendingSessions.clear();
      for (AbstractDriverConnection s : context.connections)
      {
         try
         {
            if (s instanceof dratalix.autorestphoenix.api.AbstractSession)
               ((dratalix.autorestphoenix.api.AbstractSession) s).disconnect();
         }
         catch (RuntimeException e)
         {
            context.record(e instanceof PhoenixException ? (PhoenixException) e : new SqlException(e, String.valueOf(e.getMessage()), "08003", 0));
         }
      }
      sessions.setConnection(null);
   }
}
