/*
 * Declares only constants, which as interface fields are implicitly public, static and final, so
 * implementing classes can use them unqualified.
 */
package dratalix.jdbc.pxrest.adapter;

public interface ScanNode
{

    final static int MAX_ID_LENGTH = 32;
    final static int UUID_LENGTH = 36;
    final static int DEFAULT_PAGE_SIZE = 100;
    final static int MAX_RETRIES = 5;
    final static int DEFAULT_TIMEOUT = 12;
    final static boolean ENABLED_DEFAULT = false;
    static final int MAX_KEY_LENGTH = 32;
}
