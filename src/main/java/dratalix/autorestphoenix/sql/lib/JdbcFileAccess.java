/*
 * Stores files as rows of the CloudDB_File table, keyed by one owner id (dsid) and a name with the
 * root path removed, behind the FileAccess interface. Each database operation resolves the name,
 * takes a container from a static ConnectionPool, runs one of the indexed prepared statements, and
 * on SQLException reconnects and reruns it until maxRetries extra attempts are used up. Output
 * streams buffer everything in a pooled stream and reach the database only in close, as an update
 * when a row exists or an insert otherwise. Input streams query the row in their constructor and
 * gunzip it when the Compressed column is nonzero. The connection pool and stream pool are static
 * and are built by the first instance.
 */
package dratalix.autorestphoenix.sql.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import dratalix.autorestphoenix.api.Catalog;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.sql.ConnectionManager;
import dratalix.autorestphoenix.sql.SqlAccessException;

public class JdbcFileAccess implements FileAccess
  {
  static final String SQL_SELECT_FILE = "SELECT Compressed, Content FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";
  /**
   * Each STMT_ constant is the index of its SQL text in SQL_STATEMENTS, and container.prepare
   * takes that index, so the constants and the array order must stay in step.
   */
  static final int STMT_SELECT_FILE = 0;

  static final String SQL_COUNT_FILES = "SELECT COUNT(*) FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";
  static final int STMT_COUNT_FILES = 1;

  static final String SQL_RENAME_FILE = "UPDATE CloudDB_File SET NAME = ? WHERE UserDSID = ? AND Name = ?";
  static final int STMT_RENAME_FILE = 2;

  static final String SQL_INSERT_FILE = "INSERT INTO CloudDB_File (UserDSID, Name, Compressed, Content, TimeLastModified) VALUES (?, ?, ?, ?, ?)";
  static final int STMT_INSERT_FILE = 3;

  static final String SQL_DELETE_FILE = "DELETE FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";
  static final int STMT_DELETE_FILE = 4;

  static final String SQL_SELECT_COMPRESSED = "SELECT Compressed FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";
  static final int STMT_SELECT_COMPRESSED = 5;

  static final String SQL_UPDATE_FILE = "UPDATE CloudDB_File SET Compressed = ?, Content = ?, TimeLastModified = ? WHERE UserDSID = ? AND Name = ?";
  static final int STMT_UPDATE_FILE = 6;

  static final String SQL_SELECT_TIMESTAMP = "SELECT TimeLastModified FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";
  static final int STMT_SELECT_TIMESTAMP = 7;

  /**
   * Handed to the ConnectionPool in initShared; slot i must hold the statement whose STMT_
   * constant is i, e.g. SQL_INSERT_FILE in slot 3.
   */
  static final String[] SQL_STATEMENTS = 
    {
    SQL_SELECT_FILE,
    SQL_COUNT_FILES,
    SQL_RENAME_FILE,
    SQL_INSERT_FILE,
    SQL_DELETE_FILE,
    SQL_SELECT_COMPRESSED,
    SQL_UPDATE_FILE,
    SQL_SELECT_TIMESTAMP
    };

  /**
   * Bound to UserDSID in every statement, so an instance reads and writes only the rows of this
   * one owner.
   */
  final int dsid;
  final ConnectionManager connectionManager;
  final String rootPath;             // Root path prefix stripped from file names

  /**
   * Extra attempts allowed after the first failure, taken from the shared pool so every instance
   * uses the same limit; with a value of 2, a statement runs at most three times.
   */
  final int maxRetries;

  final Logger logger;

  /**
   * Static and shared by all instances; set once by initShared, so the connectionName given to
   * later instances has no effect.
   */
  static ConnectionPool connectionManagerShared = null;
  static StreamPool streamPool = null;

  //
  // Constructors
  //

  public JdbcFileAccess(final ConnectionManager connectionManager, final String connectionName, final int dsid)
    {
    this.connectionManager = connectionManager;
    String s = connectionManager.getRootPath();

    // The root path should be "clean"; i.e., it should end with the file separator so we consistently know if an
    // import path has the root path in it.
    
    if (Strings.isEmpty(s) == false && s.endsWith(File.separator) == false)
      s += File.separator;

    this.rootPath = s;
    this.dsid = dsid;
    this.logger = connectionManager.logger;
    this.initShared(connectionName);
    // Reads from the static pool, so it must come after initShared, which guarantees the pool
    // exists.
    this.maxRetries = JdbcFileAccess.connectionManagerShared.getMaxRetries();
    }

  /**
   * Builds the connection pool and the stream pool only when no pool exists yet; the config built
   * from connectionName sets the stream pool's pool size and buffer size.
   */
  private final synchronized void initShared(final String connectionName)
    {
    if (JdbcFileAccess.connectionManagerShared == null)
      {
      final ConnectionConfig config = new ConnectionConfig(connectionName,new PhoenixErrors(null,new AsyncLogBuilder(this.logger)));
      JdbcFileAccess.connectionManagerShared = new ConnectionPool(config,SQL_STATEMENTS,this.logger);
      streamPool = new StreamPool(config.getPoolSize(),config.getBufferSize());
      }
    }

  //
  // FileAccess implementation
  //

  @Override
  public InputStream openInputStream(final String filename) throws IOException
    {
    final String chkname = this.resolveName(filename);

    return new BlobInputStream(chkname);
    }

  @Override
  public OutputStream openOutputStream(final String filename, final boolean isAtomic) throws IOException
    {
    final String chkname = this.resolveName(filename);

    // Compression is chosen by name alone and stored in the Compressed column on close: "a.native"
    // is written gzipped with flag 1, "a.txt" raw with flag 0.
    final boolean compress = chkname.endsWith(".native");

    // Nothing reaches the database until the returned stream is closed; isAtomic is not used.
    return new BlobOutputStream(chkname,true,compress);
    }

  // No-op
  @Override
  public void sync(final String filename)
    {
    }

  /**
   * Returns true when the delete completes, whether or not a row matched; after the retries are
   * used up, the exception from Catalog.fromSql propagates instead.
   */
  @Override
  public boolean delete(final String filename)
    {
    this.deleteFile(filename);

    return (true);
    }

  @Override
  public void rename(final String fromFileName, final String toFileName)
    {
    this.renameFile(fromFileName,toFileName);
    }

  /**
   * commit does nothing, because the data is already written when the output stream closes.
   */
  @Override
  public Committer createCommitter(final OutputStream stream) throws IOException
    {
    return (new Committer());
    }

  /**
   * Deletes the row matching dsid and the resolved name, retrying on SQLException as described for
   * the class.
   */
  private final void deleteFile(final String filename)
    {
    final String chkname = this.resolveName(filename);

    ContainerType container = null;

    try {
      boolean done = false;
      int retries = 0;
      // Acquired once before the loop so every retry reuses the same container after reconnect;
      // the finally releases it even when the retry limit throws.
      container = JdbcFileAccess.connectionManagerShared.acquire();

      while (!done)
        {
        try
          {
          final PreparedStatement stmt = container.prepare(STMT_DELETE_FILE);

          stmt.setInt(1,this.dsid);
          stmt.setString(2,chkname);

          final int rowsDeleted = stmt.executeUpdate();

          done = true;

          if (this.logger.isLoggable(Level.FINER))
            (new AsyncLogBuilder(this.logger)).begin("Delete File")
              .addString("name",chkname)
              .addField("DSID",this.dsid)
              .addField("RowsDeleted",rowsDeleted)
              .logMessage(Level.FINER,"FileAccessJDBC.deleteFile");
          }
        catch (final SQLException e)
          {
          // With maxRetries 0 the first failure throws; with 3, the fourth consecutive failure
          // throws.
          if (retries >= this.maxRetries)
            throw Catalog.fromSql(e);

          ++retries;
          container.reconnect();
          }
        }
      }
    finally
      {
      JdbcFileAccess.connectionManagerShared.release(container);
      }
    }

  /**
   * Runs two statements on one container, removing any row with the new name and then renaming the
   * old row; if the old name has no row, the target is still removed and rowsUpdated is 0.
   */
  private final void renameFile(final String oldFileName, final String newFileName)
    {
    final String chkOldName = this.resolveName(oldFileName);
    final String chkNewName = this.resolveName(newFileName);
    ContainerType container = null;

    try {
      boolean done = false;
      int retries = 0;
      container = JdbcFileAccess.connectionManagerShared.acquire();

      while (!done)
        {
        try
          {
          // First, delete any matches on the new name; it's OK in this case that we overwrite them.
          final PreparedStatement deleteStmt = container.prepare(STMT_DELETE_FILE);
          deleteStmt.setInt(1,this.dsid);
          deleteStmt.setString(2,chkNewName);
          // Runs before the update so the rename cannot leave two rows with the same owner and new
          // name.
          final int rowsDeleted = deleteStmt.executeUpdate();

          final PreparedStatement renameStmt = container.prepare(STMT_RENAME_FILE);

          renameStmt.setString(1,chkNewName);
          renameStmt.setInt(2,this.dsid);
          renameStmt.setString(3,chkOldName);

          final int rowsUpdated = renameStmt.executeUpdate();

          done = true;

          if (this.logger.isLoggable(Level.FINER))
            (new AsyncLogBuilder(this.logger)).begin("Renamed File")
              .addString("oldName",chkOldName)
              .addString("newName",chkNewName)
              .addField("DSID",this.dsid)
              .addField("RowsDeleted",rowsDeleted)
              .addField("RowsUpdated",rowsUpdated)
              .logMessage(Level.FINER,"FileAccessJDBC.renameFile");
          }
        catch (final SQLException e)
          {
          if (retries >= this.maxRetries)
            throw Catalog.fromSql(e);

          ++retries;
          // A retry reruns both the delete and the update from the start.
          container.reconnect();
          }
        }
      }
    finally
      {
      JdbcFileAccess.connectionManagerShared.release(container);
      }
    }

  @Override
  public boolean isReadOnly()
    {
    return (false);
    }

  @Override
  public boolean supportsBlobs()
    {
    return (true);
    }

  @Override
  public boolean isLocal()
    {
    return (false);
    }

  // Does this name exist?
  @Override
  public boolean exists(final String filename)
    {
    final String chkname = this.resolveName(filename);

    ContainerType container = null;
    ResultSet results = null;
    int numfiles = 0;

    try {
      boolean done = false;
      int retries = 0;
      container = JdbcFileAccess.connectionManagerShared.acquire();

      while (!done)
        {
        try
          {
          final PreparedStatement stmt = container.prepare(STMT_SELECT_COMPRESSED);
          stmt.setInt(1,this.dsid);
          stmt.setString(2,chkname);

          results = stmt.executeQuery();

          while (results.next())
            ++numfiles;

          done = true;

          if (this.logger.isLoggable(Level.FINER))
            (new AsyncLogBuilder(this.logger)).begin("Exists File")
              .addString("name",chkname)
              .addField("DSID",this.dsid)
              .addField("numFiles",numfiles)
              .logMessage(Level.FINER,"FileAccessJDBC.exists");
          }
        catch (final SQLException e)
          {
          if (retries >= this.maxRetries)
            throw Catalog.fromSql(e);

          ++retries;
          container.reconnect();
          }
        }
      }
    finally
      {
      // The result set and statement are closed before the container goes back to the pool.
      ConnectionPool.closeResultSet(results);
      container.closeStatement(STMT_SELECT_COMPRESSED);
      JdbcFileAccess.connectionManagerShared.release(container);
      }

    return (numfiles > 0);
    }

  @Override
  public long lastModified(final String filename)
    {
    final String chkname = this.resolveName(filename);

    ContainerType container = null;
    ResultSet results = null;
    // Stays -1 when no row matches; if several rows matched, the value from the last row read
    // would be returned.
    long numlong = -1;

    try {
      boolean done = false;
      int retries = 0;
      container = JdbcFileAccess.connectionManagerShared.acquire();

      while (!done)
        {
        try
          {
          final PreparedStatement stmt = container.prepare(STMT_SELECT_TIMESTAMP);
          stmt.setInt(1,this.dsid);
          stmt.setString(2,chkname);

          results = stmt.executeQuery();

          while (results.next())
            numlong = results.getLong(1);

          done = true;

          if (this.logger.isLoggable(Level.FINER))
            (new AsyncLogBuilder(this.logger)).begin("LastModified File")
              .addString("name",chkname)
              .addField("DSID",this.dsid)
              .addField("lastmodifed",numlong)
              .logMessage(Level.FINER,"FileAccessJDBC.lastmodifed");
          }
        catch (final SQLException e)
          {
          if (retries >= this.maxRetries)
            throw Catalog.fromSql(e);

          ++retries;
          container.reconnect();
          }
        }
      }
    finally
      {
      ConnectionPool.closeResultSet(results);
      container.closeStatement(STMT_SELECT_TIMESTAMP);
      JdbcFileAccess.connectionManagerShared.release(container);
      }

    return (numlong);
    }

  @Override
  public String canonicalName(final String filename) throws IOException
    {
    return (filename);
    }

  //
  // Utility routines
  //

  private final String resolveName(final String filename)
    {
    String result = filename;

    if (Strings.isEmpty(this.rootPath) == false && filename.startsWith(this.rootPath))
      result = filename.substring(this.rootPath.length());

    return (result);
    }

  //
  // Inner classes
  //

  public class Committer implements FileAccess.Committer
    {
    Committer ()
      {
      }

    @Override
    public void commit() throws IOException
      {
      }
    }

  /**
   * Collects all written bytes in a pooled stream and writes them as one row in close; after
   * close, out is null and every write throws "Stream closed".
   */
  private class BlobOutputStream extends OutputStream
    {
    /**
     * Field initializers run before the constructor body, so a pooled buffer is taken as soon as
     * the stream is created and held until close returns it.
     */
    protected PooledStream pooledStream = streamPool.acquire();
    protected OutputStream out = pooledStream.getOutputStream();
    final String name;
    final boolean compressed;

    BlobOutputStream(final String name,final boolean retain,final boolean compress)
      {
      this.name = name;
      this.compressed = compress;
      }

    @Override
    public void write(final int b) throws IOException
      {
      if (this.out == null)
        throw new IOException("Stream closed");

      this.out.write(b);
      }

    @Override
    public void write(final byte[] b) throws IOException
      {
      if (this.out == null)
        throw new IOException("Stream closed");

      this.out.write(b);
      }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException
      {
      if (this.out == null)
        throw new IOException("Stream closed");

      this.out.write(b,off,len);
      }

    /**
     * Called for each failed attempt before the retry decision, at CONFIG level, with the
     * uncompressed size of the buffer.
     */
    protected void logWriteError(final SQLException e)
      {
      if (logger.isLoggable(Level.CONFIG))
        {
        final AsyncLogBuilder builder = new AsyncLogBuilder(logger);
        builder.begin("error writing blob");
        builder.addField("dsid",dsid);
        builder.addString("stream",this.name);
        builder.addField("origSize",this.pooledStream.size());
        builder.logError(Level.CONFIG,"FileAccessJDBC.OutputStream.close",e);
        }
      }

    @SuppressWarnings("resource")
    @Override
    public void close() throws IOException
      {
      // A second close returns at once, since the first close nulls out in its finally.
      if (this.out == null)
        return;

      ContainerType container = null;
      PooledStream outZip = null;

      try {
        boolean done = false;
        int retries = 0;
        container = JdbcFileAccess.connectionManagerShared.acquire();
        PreparedStatement stmt = null;
        ResultSet results = null;
        GZIPOutputStream compressor = null;

        while (!done)
          {
          // Tracks which prepared statement is open so the inner finally closes the right one; it
          // starts as the select and is switched to the update or insert.
          int statement = STMT_SELECT_COMPRESSED;

          try
            {
            boolean exists = false;
            // Taken per attempt, so the stored TimeLastModified is the time of the attempt that
            // succeeded.
            final long stamp = System.currentTimeMillis();

            // Does the file already exist?
            stmt = container.prepare(statement);
            stmt.setInt(1,dsid);
            stmt.setString(2,this.name);
            results = stmt.executeQuery();
            while (results.next())
              exists = true;
            container.closeStatement(statement);

            // Are we updating the file (already exists) or are we inserting (a new file)? 

            int timeStampIdx,filedataIdx,dsidIdx,filenameIdx,compressIdx;

            // Parameter positions differ because the UPDATE binds Compressed, Content and
            // TimeLastModified before the WHERE keys, while the INSERT lists UserDSID and Name
            // first, matching the SQL strings.
            if (exists)
              {
              statement = STMT_UPDATE_FILE;
              compressIdx = 1;
              filedataIdx = 2;
              timeStampIdx = 3;
              dsidIdx = 4;
              filenameIdx = 5;
              }
            else
              {
              statement = STMT_INSERT_FILE;
              dsidIdx = 1;
              filenameIdx = 2;
              compressIdx = 3;
              filedataIdx = 4;
              timeStampIdx = 5;
              }

            stmt = container.prepare(statement);
            stmt.setInt(dsidIdx,dsid);
            stmt.setString(filenameIdx,this.name);
            stmt.setLong(timeStampIdx,stamp);
            stmt.setInt(compressIdx,this.compressed? 1 : 0);

            // The buffer itself stays unchanged, so a retried attempt compresses again from the
            // same bytes; the length given to setBinaryStream is the compressed size.
            if (this.compressed)
              {
              // Compress the buffered data into a second pooled stream
              outZip = streamPool.acquire();
              compressor = new GZIPOutputStream(outZip.getOutputStream());

              compressor.write(this.pooledStream.getBytes(),0,this.pooledStream.size());
              // finish writes the gzip trailer, so outZip holds a complete gzip stream before its
              // size is read.
              compressor.finish();

              stmt.setBinaryStream(filedataIdx,outZip.getInputStream(),outZip.size());
              }
            else
              stmt.setBinaryStream(filedataIdx,this.pooledStream.getInputStream(),this.pooledStream.size());

            stmt.executeUpdate();

            done = true;

            if (logger.isLoggable(Level.FINER))
              {
              final AsyncLogBuilder builder = new AsyncLogBuilder(logger);
              builder.begin("Write File");
              builder.addField("dsid",dsid);
              builder.addString("stream",this.name);
              builder.addField("timelastmodified",stamp);
              builder.addString("method",exists? "update" : "insert");
              builder.addField("origSize",this.pooledStream.size());
              if (outZip != null)
                builder.addField("compSize",outZip.size());
              builder.logMessage(Level.FINER,"FileAccessJDBC.OutputStream.close");
              }
            }
          catch (final SQLException e)
            {
            this.logWriteError(e);

            // Once retries are exhausted, the caller gets an IOException carrying only the SQL
            // message.
            if (retries >= maxRetries)
              throw new IOException(e.getMessage());

            ++retries;
            container.reconnect();
            }
          finally
             {
              try
                {
                if (results != null)
                  results.close();
                if (stmt != null)
                  container.closeStatement(statement);
                if (compressor != null)
                  compressor.close();
                }
             catch (final SQLException e)
               {
               // Too bad, we ignore this...
               }
             }
          }
        }
      catch (final SqlAccessException e)
        {
        throw new IOException(e.getMessage());
        }
      finally
        {
        // Runs whether the write succeeded or not, so the buffers return to the pool, and nulling
        // out makes later writes fail.
        if (this.pooledStream != null)
          {
          streamPool.release(this.pooledStream);
          this.pooledStream = null;
          this.out = null;
          }
        if (outZip != null)
          streamPool.release(outZip);

        try
          {
          JdbcFileAccess.connectionManagerShared.release(container);
          }
        catch (final SqlAccessException e)
        {
          throw new IOException(e.getMessage());
        }
        }
      }
    }

  /**
   * All database work happens in the constructor; the read methods only delegate to inputStream,
   * which close sets to null.
   */
  private class BlobInputStream extends InputStream
    {
    protected PooledStream pooledStream;
    protected InputStream inputStream;
    final String name;

    BlobInputStream(final String name) throws IOException
      {
      this.name = name;
      this.pooledStream = streamPool.acquire();

      ContainerType container = null;
      ResultSet results = null;
      InputStream istream = null;

      try {
        boolean done = false;
        int retries = 0;
        container = JdbcFileAccess.connectionManagerShared.acquire();

        while (!done)
          {
          try
            {
            final PreparedStatement stmt = container.prepare(STMT_SELECT_FILE);
            stmt.setInt(1,dsid);
            stmt.setString(2,name);
            results = stmt.executeQuery();

            // A missing row is handled like a failure: the container reconnects and the query
            // reruns, and once maxRetries is reached PhoenixErrors.createError builds the thrown
            // error from dsid and name.
            if (!results.next())
              {
              // No row found, even after all retries
              if (retries >= maxRetries)
                throw PhoenixErrors.createError(9151,new Object[] {dsid,name});

              ++retries;
              container.reconnect();
              }
            else
              {
              // 0 means the content was stored raw; any nonzero value means gzip, matching what
              // BlobOutputStream writes.
              final int compress = results.getInt(1);
              istream = results.getBinaryStream(2);
              if (compress != 0)
                {
                @SuppressWarnings("resource")
                final GZIPInputStream extract = new GZIPInputStream(istream);
                // wrap is called while the result set is still open, because the outer finally
                // closes it once the constructor ends.
                this.inputStream = this.pooledStream.wrap(extract);
                extract.close();
                }
              else
                this.inputStream = this.pooledStream.wrap(istream);

              done = true;

              if (logger.isLoggable(Level.FINER))
                {
                final AsyncLogBuilder builder = new AsyncLogBuilder(logger);
                builder.begin("Read File");
                builder.addField("dsid",dsid);
                builder.addString("stream",this.name);
                builder.addField("origSize",pooledStream.size());
                builder.logMessage(Level.FINE,"FileAccessJDBC.InputStream.constructor");
                }
              }
            }
          catch (final SQLException e)
            {
            this.logReadError(e);

            if (retries >= JdbcFileAccess.this.maxRetries)
              throw Catalog.fromSql(e);

            ++retries;
            container.reconnect();
            }
          }
        }
      finally
        {
        ConnectionPool.closeResultSet(results);
        container.closeStatement(STMT_SELECT_FILE);
        connectionManagerShared.release(container);
        }
      }

    @Override
    public int read() throws IOException
      {
      if (this.inputStream == null)
        throw new IOException("Stream closed");

      return (this.inputStream.read());
      }

    @Override
    public int read(final byte[] array) throws IOException
      {
      if (this.inputStream == null)
        throw new IOException("Stream closed");

      return (this.inputStream.read(array));
      }

    @Override
    public int read(final byte[] array,final int off,final int len) throws IOException
      {
      if (this.inputStream == null)
        throw new IOException("Stream closed");

      return (this.inputStream.read(array,off,len));
      }

    /**
     * Returns the buffer to the pool once; a repeated close does nothing, and reads after close
     * throw.
     */
    @Override
    public void close() throws IOException
      {
      if (this.pooledStream != null)
        {
        streamPool.release(this.pooledStream);
        this.pooledStream = null;
        this.inputStream = null;
        }
      }

    /**
     * Only dsid and the stream name go into the log entry; the exception itself is not recorded.
     */
    protected void logReadError(final SQLException e)
      {
      this.logReadErrorDetail(e);
      }

    private final void logReadErrorDetail(final Exception e)
      {
      if (logger.isLoggable(Level.CONFIG))
        {
        final AsyncLogBuilder builder = new AsyncLogBuilder(logger);
        builder.begin("error reading blob");
        builder.addField("dsid",dsid);
        builder.addString("stream",this.name);
        builder.logMessage(Level.CONFIG,"FileAccessJDBC.IntputStream");
        }
      }
    }
  }
