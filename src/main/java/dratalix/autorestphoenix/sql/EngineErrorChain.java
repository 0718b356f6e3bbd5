package dratalix.autorestphoenix.sql;

import java.util.ArrayList;
import java.util.List;

import dratalix.autorestphoenix.sql.result.ResultError;

/**
 * An engine error that also carries one error per failed item of a batch or transaction, in the
 * order the items ran.
 */
public class EngineErrorChain extends EngineException
{
   private static final long serialVersionUID = 1L;

   private final List<ResultError> results = new ArrayList<>();

   public EngineErrorChain(String message, String sqlState, int errorCode)
   {
      super(message, sqlState, errorCode, null);
   }

   public void add(ResultError error)
   {
      results.add(error);
   }

   public int size()
   {
      return results.size();
   }

   public ResultError getResult(int i)
   {
      return results.get(i);
   }
}
