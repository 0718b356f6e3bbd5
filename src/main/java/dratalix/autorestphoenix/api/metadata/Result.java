/*
 * Read-only description of one operation result, with the same kind, position, size, precision,
 * XML and required properties as an argument but no children.
 */
package dratalix.autorestphoenix.api.metadata;

public abstract class Result extends MetadataItem {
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

}
