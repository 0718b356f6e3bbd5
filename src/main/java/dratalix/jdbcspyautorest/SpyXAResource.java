/*
 * Wraps a real XAResource and writes a trace of every XAResource call to a SpyLoggerForDataSource.
 * Each method follows the same sequence: log a header with the spy's label and the arguments,
 * forward the call to the delegate, then log "OK" with any result. If the delegate throws, the
 * logger builds the exception that is rethrown instead. Each instance takes a serial number from a
 * shared counter, and that number labels its log lines through toString. isSameRM unwraps another
 * spy's argument before comparing, so the real resources are compared with each other.
 */
package dratalix.jdbcspyautorest;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class SpyXAResource implements XAResource
{
    //------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------

    private static String footprint = "$Revision: #1 $";

    /**
     * The wrapped resource that every call is forwarded to. isSameRM reads this field directly
     * from another spy to reach the real resource behind it.
     */
    private XAResource delegate; // The real XAResource
    /**
     * Receives every trace line and turns Xids, flags and prepare votes into text. It also builds
     * the exception that is rethrown when the delegate fails.
     */
    private SpyLoggerForDataSource logger;
    private int serialNumber;

    /**
     * Shared by all instances and advanced once per construction, so serial numbers follow
     * creation order.
     */
    private static int instanceCount = 0;  

    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    public SpyXAResource(XAResource aXares, SpyLoggerForDataSource aLogger)
    {
        delegate = aXares;
        logger = aLogger;
        // The counter is incremented before it is read, so numbering starts at 1: the first spy is
        // XAResource[1], the second XAResource[2].
        serialNumber = ++instanceCount;
    }

    //------------------------------------------------------------------------
    // Implementation of XAResource
    //------------------------------------------------------------------------

    @Override
    public void commit(Xid xid, boolean onePhase) throws XAException
    {
        // The header and arguments are logged before delegating. A call that throws therefore
        // still leaves them in the log, with no OK line after them. The leading newline separates
        // one call's block from the next.
        logger.println("\n"+this+".commit(Xid xid, boolean onePhase)");
        logger.println("xid = "+ logger.xidToString(xid));
        logger.println("onePhase = "+onePhase);

        try
        {
            delegate.commit(xid, onePhase);
        }
        catch (Throwable t)
        {
            throw logger.wrapException(t);
        }
        // Reached only when the delegate returns normally, so an OK line always means success.
        logger.println("OK");
    }

    //------------------------------------------------------------------------

    @Override
    public void end(Xid xid, int flags) throws XAException
    {
        logger.println("\n"+this+".end(Xid xid, int flags)");
        logger.println("xid = "+ logger.xidToString(xid));
        logger.println("flags = "+ logger.flagsToString(flags));

        try
        {
            delegate.end(xid, flags);
        }
        catch (Throwable t)
        {
            throw logger.wrapException(t);
        }
        logger.println("OK");
    }

    //------------------------------------------------------------------------

    @Override
    public void forget(Xid xid) throws XAException
    {
        logger.println("\n"+this+".forget(Xid xid)");
        logger.println("xid = "+ logger.xidToString(xid));

        try
        {
            delegate.forget(xid);
        }
        catch (Throwable t)
        {
            throw logger.wrapException(t);
        }
        logger.println("OK");
    }

    //------------------------------------------------------------------------

    @Override
    public int getTransactionTimeout() throws XAException
    {
        logger.println("\n"+this+".getTransactionTimeout()");

        int result;
        try
        {
            result = delegate.getTransactionTimeout();
        }
        catch (Throwable t)
        {
            throw logger.wrapException(t);
        }
        // The returned value goes into the OK line, for example "OK (300)" for a 300-second
        // timeout.
        logger.println("OK ("+result+")");

        return result;
    }

    //------------------------------------------------------------------------

    @Override
    public int prepare(Xid xid) throws XAException
    {
        logger.println("\n"+this+".prepare(Xid xid)");
        logger.println("xid = "+ logger.xidToString(xid));

        int result;
        try
        {
            result = delegate.prepare(xid);
        }
        catch (Throwable t)
        {
            throw logger.wrapException(t);
        }
        // The vote is shown through voteToString rather than as the raw int.
        logger.println("OK ("+logger.voteToString(result)+")");

        return result;
    }

    //------------------------------------------------------------------------

    @Override
    public Xid[] recover(int flag) throws XAException
    {
        logger.println("\n"+this+".recover(int flag)");
        logger.println("flag = "+ logger.flagsToString(flag));

        Xid result[];
        try
        {
            result = delegate.recover(flag);
        }
        catch (Throwable t)
        {
            throw logger.wrapException(t);
        }

        // A null result and an empty array are logged differently. Null prints "OK (null)". An
        // empty array prints no "==>" lines and then "OK (Xid[0])". Two Xids give two "==>" lines
        // followed by "OK (Xid[2])".
        if (result == null)
            logger.println("OK (null)");
        else
        {
            for (int i = 0; i < result.length; ++i)
                logger.println("==> "+logger.xidToString(result[i]));

            logger.println("OK (Xid["+result.length+"])");
        }

        return result;
    }

    //------------------------------------------------------------------------

    @Override
    public void rollback(Xid xid) throws XAException
    {
        logger.println("\n"+this+".rollback(Xid xid)");
        logger.println("xid = "+ logger.xidToString(xid));

        try
        {
            delegate.rollback(xid);
        }
        catch (Throwable t)
        {
            throw logger.wrapException(t);
        }
        logger.println("OK");
    }

    //------------------------------------------------------------------------

    @Override
    public boolean setTransactionTimeout(int seconds) throws XAException
    {
        logger.println("\n"+this+".setTransactionTimeout(int seconds)");
        logger.println("seconds = "+seconds);

        boolean result;
		try
		{
            result = delegate.setTransactionTimeout(seconds);
		}
		catch (Throwable t)
		{
            throw logger.wrapException(t);
		}
        logger.println("OK ("+result+")");

        return result;
    }

    //------------------------------------------------------------------------

    @Override
    public void start(Xid xid, int flags) throws XAException
    {
        logger.println("\n"+this+".start(Xid xid, int flags)");
        logger.println("xid = "+ logger.xidToString(xid));
        logger.println("flags = "+ logger.flagsToString(flags));

        try
		{
            delegate.start(xid, flags);
		}
		catch (Throwable t)
		{
            throw logger.wrapException(t);
		}
        logger.println("OK");
    }

    //------------------------------------------------------------------------
    // Other methods
    //------------------------------------------------------------------------

    /**
     * The XAResource passed in may be one of ours, so it is unwrapped
     * before being compared with the real XAResource.
     */
    @Override
    public boolean isSameRM(XAResource aXares)
            throws XAException
    {
        logger.println("\n"+this+".isSameRM(XAResource xares)");
        // Logs the argument as passed, before unwrapping, so a spy argument appears under its own
        // label, such as XAResource[3].
        logger.println("xares = "+aXares);

        boolean result;
		try
		{
            // The unwrap sits inside the try, so a failure in the delegate's comparison is wrapped
            // like any other call's failure.
            if (aXares instanceof SpyXAResource)
                aXares = ((SpyXAResource)aXares).delegate;

            result = delegate.isSameRM(aXares);
		}
		catch (Throwable t)
		{
            throw logger.wrapException(t);
		}
        logger.println("OK ("+result+")");

		return result;
    }

    /**
     * Final, because this label prefixes every header this class logs, for example
     * "XAResource[2].commit(Xid xid, boolean onePhase)".
     */
    @Override
    public final String toString()
    {
        return "XAResource["+serialNumber+"]";
    }
}
