package dratalix.autorestphoenix.sql;

import java.util.logging.Logger;

import dratalix.autorestphoenix.sql.lib.FileAccess;
import dratalix.autorestphoenix.sql.persist.PersistSettings;
import dratalix.autorestphoenix.sql.lib.JdbcFileAccess;
import dratalix.autorestphoenix.sql.lib.MemoryFileAccess;

/**
 * Where the engine of one database keeps its files (schema map, config, caches): in memory for a
 * map that lives only for the session, in a database table for a "jdbc:" persistence location, or
 * in the folder of the schema map otherwise. Also holds the connection's identifier case and its
 * default schema.
 */
public class ConnectionManager
{
   public final Logger logger;
   public final ObjectName.Ref defaultRef = new ObjectName.Ref();
   /** The settings of the database the files belong to. */
   public PersistSettings settings;

   private final String rootPath;
   private final String protocol;
   private final FileAccess files;
   private int identifierCase;

   /**
    * @param rootPath folder of the database's files
    * @param persistenceInfo "jdbc:..." URL of a file store database, or null
    * @param dsid the user data source id of the rows in that store
    * @param inMemory keep the files in memory only
    */
   public ConnectionManager(String rootPath, String persistenceInfo, int dsid, boolean inMemory, Logger logger)
   {
      this.rootPath = rootPath;
      this.logger = logger;
      if (persistenceInfo != null && persistenceInfo.startsWith("jdbc:"))
      {
         protocol = "jdbc:";
         files = new JdbcFileAccess(this, persistenceInfo, dsid);
      }
      else if (inMemory)
      {
         protocol = "mem:";
         files = MemoryFileAccess.create();
      }
      else
      {
         protocol = "file:";
         files = new LocalFileAccess();
      }
   }

   public FileAccess files()
   {
      return files;
   }

   public String getRootPath()
   {
      return rootPath;
   }

   public String getProtocol()
   {
      return protocol;
   }

   public void setIdentifierCase(int value)
   {
      identifierCase = value;
   }

   public int getIdentifierCase()
   {
      return identifierCase;
   }
}
