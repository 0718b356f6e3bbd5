/*
 * Carries only the shared constant MODE_VALUE on top of XmlWriter.
 */
package dratalix.autorestphoenix.api.metadata;

public class Flags extends XmlWriter {
	
	static String revision = "$Revision: #4 $";
	final static public int MODE_VALUE = 2;
}
