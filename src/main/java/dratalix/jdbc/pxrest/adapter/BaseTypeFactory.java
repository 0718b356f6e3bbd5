package dratalix.jdbc.pxrest.adapter;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.ResultFormatter;
import dratalix.autorestphoenix.api.metadata.MetaMapBuilder;

/**
 * A base JDBC dialect.
 */
@SuppressWarnings("serial")
public abstract class BaseTypeFactory extends JdbcDialect {

   /**
    * Constructs a dialect with given name.
    *
    * @param name the dialect's name
    */
   public BaseTypeFactory(String name) {
      super(name);
   }

   /**
    * Each call returns a new mapper instance.
    */
   @Override
   public MetaMapBuilder createMetadata() {
      return new PatternNameMapper();
   }

   @Override
   public ResultFormatter getFormatter() {
      // Every child processor is built with the caller session and then initialised with that same
      // session before it is returned. finishEntry does nothing for this dialect.
      return new ResultFormatter() {
         @Override
         protected HttpRequestProcessor createSession(AbstractSession caller) {
            HttpRequestProcessor session = new HttpRequestProcessor(caller);
            // call internal initializer with the caller session
            session.open(caller);
            return session;
         }

         @Override
         protected void finishEntry(AbstractSession session) {
         }
      };
   }
}
