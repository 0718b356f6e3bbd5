/*
 * Holds a character value as a String with a null flag, and moves it over the protocol stream as
 * that flag followed, when not null, by the UTF-8 text.
 */
package dratalix.jdbc.autorestbase;

import java.sql.SQLException;

/**
 * A character value: set from any object's text.
 */
public class StringAttribute extends Attribute
{
   protected String value;

   public StringAttribute(BaseConnection connection, int type)
   {
      this.connection = connection;
      this.type = type;
   }

   public void setValue(int sourceType, Object x) throws SQLException
   {
      isNull = x == null;
      // Any object is kept as its toString text, so the Integer 12 is stored as "12".
      value = x == null ? null : x.toString();
   }

   @Override
   public Object getObject() throws SQLException
   {
      return isNull ? null : value;
   }

   @Override
   public void writeValue(ParameterWriter out) throws SQLException
   {
      // The flag goes first so readValue knows whether text follows; both methods must keep this
      // order.
      out.write(isNull);
      if (!isNull)
         out.writeString(value);
   }

   @Override
   public void readValue(ValueReader in) throws SQLException
   {
      isNull = in.readBoolean();
      value = isNull ? null : in.readString();
   }

   @Override
   public void copyFrom(Attribute attribute) throws SQLException
   {
      super.copyFrom(attribute);
      value = isNull ? null : attribute.getString();
   }
}
