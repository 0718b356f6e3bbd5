package dratalix.autorestphoenix.jdbc;

import dratalix.jdbc.autorestbase.Attribute;
import dratalix.jdbc.autorestbase.LeafNode;

/**
 * Utf8Type is a leaf data node whose values are encoded as UTF-8.
 */
public class Utf8Type extends LeafNode
{
	static String revision = "$Revision: #3 $";
    
	Attribute valueWrapper;
    ObjectSetter valueSetter;
    
	/**
	 * The type code goes straight to LeafNode. getEncoding reports utf-8 whatever the code is.
	 */
	Utf8Type(int type)
	{
		super(type);
	}
    
    @Override
    public String getEncoding()
    {
        return "utf-8";
    }
}
