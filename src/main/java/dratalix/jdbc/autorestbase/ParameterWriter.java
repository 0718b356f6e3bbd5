package dratalix.jdbc.autorestbase;

import java.io.DataOutput;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Writes the values of a row to the server protocol stream; ValueReader reads them back in the
 * same order.
 */
public class ParameterWriter
{
   private final DataOutput out;

   public ParameterWriter(DataOutput out)
   {
      this.out = out;
   }

   private static SQLException failed(IOException e)
   {
      return new SQLException("Cannot write a value: " + e.getMessage(), "08S01", e);
   }

   public void write(boolean value) throws SQLException
   {
      try { out.writeBoolean(value); } catch (IOException e) { throw failed(e); }
   }

   public void write(long value) throws SQLException
   {
      try { out.writeLong(value); } catch (IOException e) { throw failed(e); }
   }

   public void write(double value) throws SQLException
   {
      try { out.writeDouble(value); } catch (IOException e) { throw failed(e); }
   }

   public void writeInt(int value) throws SQLException
   {
      try { out.writeInt(value); } catch (IOException e) { throw failed(e); }
   }

   /** The length, then the bytes. */
   public void write(byte[] value) throws SQLException
   {
      try { out.writeInt(value.length); out.write(value); } catch (IOException e) { throw failed(e); }
   }

   /** The UTF-8 bytes with their length. */
   public void writeString(String value) throws SQLException
   {
      write(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
   }
}
