package dratalix.jdbcspyautorest;

import java.io.PrintWriter;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The log of a spied data source: writes its lines to a PrintWriter and renders XA values
 * (transaction ids, flags, votes) readably.
 */
public class SpyLoggerForDataSource
{
   private final PrintWriter out;

   public SpyLoggerForDataSource(PrintWriter out)
   {
      this.out = out;
   }

   public synchronized void println(String line)
   {
      out.println(line);
      out.flush();
   }

   /** "formatId:globalId:branchId", the ids in hex; "null" for none. */
   public String xidToString(Xid xid)
   {
      if (xid == null)
         return "null";
      return xid.getFormatId() + ":" + hex(xid.getGlobalTransactionId()) + ":" + hex(xid.getBranchQualifier());
   }

   private static String hex(byte[] bytes)
   {
      if (bytes == null)
         return "null";
      StringBuilder sb = new StringBuilder(bytes.length * 2);
      for (byte b : bytes)
         sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
      return sb.toString();
   }

   private static final int[] FLAGS = {XAResource.TMJOIN, XAResource.TMENDRSCAN, XAResource.TMSTARTRSCAN, XAResource.TMSUSPEND,
      XAResource.TMSUCCESS, XAResource.TMRESUME, XAResource.TMFAIL, XAResource.TMONEPHASE};
   private static final String[] FLAG_NAMES = {"TMJOIN", "TMENDRSCAN", "TMSTARTRSCAN", "TMSUSPEND", "TMSUCCESS", "TMRESUME", "TMFAIL",
      "TMONEPHASE"};

   /** The XAResource flag names joined by '|', TMNOFLAGS for none; unknown bits in hex. */
   public String flagsToString(int flags)
   {
      if (flags == XAResource.TMNOFLAGS)
         return "TMNOFLAGS";
      StringBuilder sb = new StringBuilder();
      int rest = flags;
      for (int i = 0; i < FLAGS.length; i++)
         if ((flags & FLAGS[i]) != 0)
         {
            sb.append(sb.length() > 0 ? "|" : "").append(FLAG_NAMES[i]);
            rest &= ~FLAGS[i];
         }
      if (rest != 0)
         sb.append(sb.length() > 0 ? "|" : "").append("0x").append(Integer.toHexString(rest));
      return sb.toString();
   }

   /** XA_OK or XA_RDONLY, else the number. */
   public String voteToString(int vote)
   {
      return vote == XAResource.XA_OK ? "XA_OK" : vote == XAResource.XA_RDONLY ? "XA_RDONLY" : Integer.toString(vote);
   }

   /**
    * Logs a failure of the spied resource and gives what its caller may throw: the XAException
    * itself, or any other failure as an XAException (XAER_RMERR) caused by it.
    */
   public XAException wrapException(Throwable t)
   {
      if (t instanceof XAException)
      {
         println("XAException: " + t.getMessage() + " (errorCode " + ((XAException) t).errorCode + ")");
         return (XAException) t;
      }
      println("Exception: " + t);
      XAException x = new XAException(XAException.XAER_RMERR);
      x.initCause(t);
      return x;
   }
}
