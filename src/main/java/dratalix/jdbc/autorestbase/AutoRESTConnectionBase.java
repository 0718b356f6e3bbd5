package dratalix.jdbc.autorestbase;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Base of the implementation connections (the driver-specific side behind a JDBC
 * {@link BaseConnection}). The JDBC connection fills the fields and calls the hooks; a subclass
 * opens its engine in {@link #open()}.
 */
public abstract class AutoRESTConnectionBase
{
   /** The connection's properties. */
   public PropertyMap props;
   /** The JDBC connection this implementation serves. */
   public BaseConnection config;
   protected ErrorFactory errors;
   protected ErrorCollector errorCollector;

   final void attach(BaseConnection connection, PropertyMap properties, ErrorFactory factory, ErrorCollector collector)
   {
      config = connection;
      props = properties;
      errors = factory;
      errorCollector = collector;
   }

   /** Reads the properties and opens the engine. */
   protected abstract void open() throws SQLException;

   protected abstract String getDefaultCatalog() throws SQLException;

   public abstract void close() throws SQLException;

   public abstract boolean supportsTransactions();

   protected abstract boolean supportsRollback();

   protected abstract BaseSession createSession() throws SQLException;

   protected abstract BaseStatement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException;

   /** The SQL dialect (JDBC escape translation) of the connection. */
   public abstract BaseSqlDialect getMetaData() throws SQLException;

   public abstract BaseDataTypeMapper getDataTypeMapper();

   protected abstract void registerProperties(PropertyRegistry registry);

   public abstract void persistCloudSettings() throws SQLException;

   public abstract String getCharacterEncoding();

   public abstract boolean supportsUnicode();

   public abstract void setAutoCommit(boolean autoCommit) throws SQLException;

   protected abstract void commit() throws SQLException;

   protected abstract void rollback() throws SQLException;

   protected abstract void startTransaction() throws SQLException;

   protected abstract void endTransaction() throws SQLException;

   protected abstract boolean isScrollableSensitive();

   /** The product version with the build ids appended. */
   protected abstract String appendBuildId(String productVersion);

   public abstract String getProductName() throws SQLException;

   public abstract String getDriverVersion() throws SQLException;

   /**
    * The value handler of a column of the given JDBC type.
    */
   public Attribute createDataHandler(int jdbcType, ColumnDescriptor cd)
   {
      Attribute a;
      switch (jdbcType)
      {
         case Types.BIT:
         case Types.BOOLEAN:
            a = new BitAttribute();
            break;
         case Types.TINYINT:
            return new ByteAttribute(config, jdbcType);
         case Types.SMALLINT:
            a = new ShortAttribute();
            break;
         case Types.INTEGER:
            return new IntAttribute(config, jdbcType);
         case Types.BIGINT:
         case Types.DECIMAL:
         case Types.NUMERIC:
            return new NumericAttribute(config, jdbcType);
         case Types.REAL:
         case Types.FLOAT:
         case Types.DOUBLE:
            return new DoubleAttribute(config, jdbcType);
         case Types.BINARY:
         case Types.VARBINARY:
         case Types.LONGVARBINARY:
         case Types.BLOB:
            a = new BinaryAttribute();
            break;
         default:
            return new StringAttribute(config, jdbcType);
      }
      a.setConnection(config);
      return a;
   }
}
