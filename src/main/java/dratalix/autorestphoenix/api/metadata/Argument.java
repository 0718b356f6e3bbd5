/*
 * Read-only description of one operation argument: its kind, position, size, precision, XML name
 * and namespace and whether it is required, plus abstract access to named children that each
 * subclass must supply.
 */
package dratalix.autorestphoenix.api.metadata;

public abstract class Argument extends MetadataItem {
	static String revision = "$Revision: #3 $";

	/**
	 * No setters exist here, so only subclasses or classes in this package fill these fields in.
	 */
	protected int kind;
	protected int index;
	protected int length;
	protected int precision;
	protected String xmlName;
	protected String xmlNamespace;
	protected boolean required;

	public int getKind() {
		return kind;
	}

	public boolean isRequired() {
		return required;
	}

	public int getIndex() {
		return index;
	}

	public int getLength() {
		return length;
	}

	public int getPrecision() {
		return precision;
	}

	public String getXmlName() {
		return xmlName;
	}

	public String getXmlNamespace() {
		return xmlNamespace;
	}

	public abstract int getChildCount();

	public abstract String getChildName(int i);

}
