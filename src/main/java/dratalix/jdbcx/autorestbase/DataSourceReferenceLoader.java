package dratalix.jdbcx.autorestbase;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * JNDI ObjectFactory of the driver family's data sources: creates the data source class the
 * Reference names, restores the base settings and lets the subclass restore its own.
 */
public abstract class DataSourceReferenceLoader implements ObjectFactory
{
   /** Restores the subclass's settings from the Reference. */
   protected abstract void implLoadProperties(Reference ref, BaseDataSource ds);

   @Override
   public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception
   {
      if (!(obj instanceof Reference))
         return null;
      Reference ref = (Reference) obj;
      Object created = Class.forName(ref.getClassName()).getDeclaredConstructor().newInstance();
      if (!(created instanceof BaseDataSource))
         return null;
      BaseDataSource ds = (BaseDataSource) created;
      ds.setServerName(text(ref, "serverName"));
      if (text(ref, "portNumber") != null)
         ds.setPortNumber(Integer.parseInt(text(ref, "portNumber")));
      ds.setDatabaseName(text(ref, "databaseName"));
      ds.setUser(text(ref, "user"));
      ds.setPassword(text(ref, "password"));
      ds.setDescription(text(ref, "description"));
      ds.setSpyAttributes(text(ref, "spyAttributes"));
      if (text(ref, "loginTimeout") != null)
         ds.setLoginTimeout(Integer.parseInt(text(ref, "loginTimeout")));
      implLoadProperties(ref, ds);
      return ds;
   }

   private static String text(Reference ref, String key)
   {
      RefAddr a = ref.get(key);
      return a == null ? null : (String) a.getContent();
   }
}
