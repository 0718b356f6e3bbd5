/*
 * Wraps a DataInput and reads each value in DataOutput's format, turning every IOException into an
 * SQLException with SQLState 08S01, so callers handle one exception type.
 */
package dratalix.jdbc.autorestbase;

import java.io.DataInput;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Reads the values of a row from the server protocol stream, in the order ParameterWriter wrote
 * them.
 */
public class ValueReader
{
   private final DataInput in;

   public ValueReader(DataInput in)
   {
      this.in = in;
   }

   private static SQLException failed(IOException e)
   {
      return new SQLException("Cannot read a value: " + e.getMessage(), "08S01", e);
   }

   public boolean readBoolean() throws SQLException
   {
      try { return in.readBoolean(); } catch (IOException e) { throw failed(e); }
   }

   public int readInt() throws SQLException
   {
      try { return in.readInt(); } catch (IOException e) { throw failed(e); }
   }

   public long readLong() throws SQLException
   {
      try { return in.readLong(); } catch (IOException e) { throw failed(e); }
   }

   public double readDouble() throws SQLException
   {
      try { return in.readDouble(); } catch (IOException e) { throw failed(e); }
   }

   public byte[] readBytes() throws SQLException
   {
      try {
         // The int length written by ParameterWriter.write(byte[]) comes first. readFully then
         // waits for exactly that many bytes, so a length of 3 reads 3 bytes, and it fails at end
         // of stream.
         byte[] value = new byte[in.readInt()];
         in.readFully(value);
         return value;
      }
      catch (IOException e) {
         throw failed(e);
      }
   }

   public String readString() throws SQLException
   {
      // Decodes as UTF-8 to match ParameterWriter.writeString.
      return new String(readBytes(), java.nio.charset.StandardCharsets.UTF_8);
   }
}
