package dratalix.jdbc.pxrest.adapter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.metadata.ColumnField;
import dratalix.autorestphoenix.api.metadata.ComplexKind;
import dratalix.autorestphoenix.api.metadata.MetadataItem;
import dratalix.autorestphoenix.api.metadata.MetaComplex;
import dratalix.autorestphoenix.api.metadata.ColumnTransform;
import dratalix.autorestphoenix.api.metadata.TargetTable;
import dratalix.jdbc.pxrest.scanner.ColumnTypeSpec;
import dratalix.jdbc.pxrest.scanner.TypeMappingOptions;

/**
 * To store the meta information of a Map/List column.
 * 
 */
public class ListType extends MetaComplex implements JsonWriter, ScanNode {

	/**
	 * Default values mean unknown: lowerBound Integer.MAX_VALUE, upperBound 0, counters 0.
	 * writeAttributes omits defaults and readAttributes restores them when an attribute is absent,
	 * so they survive an XML round trip.
	 */
	private int lowerBound = Integer.MAX_VALUE;
	private int upperBound = 0;
	private int arrayCount = 0;
	private int objectCount = 0;
	
	/**
	 * Package-private ListType constructor.
	 * 
	 * @param table the target table
	 * @param kind the complex kind
	 * @param size the list size
	 */
	ListType(TargetTable table, ComplexKind kind, int size) throws PhoenixException {
		super(table, kind,size);
		// A LIST with a positive size starts with both bounds equal to that size. LIST starts with
		// a non-zero array counter and UDT with a non-zero object counter, so those attributes are
		// written.
		switch(kind) {
		case LIST:
			if (size > 0) {
				this.lowerBound = size;
				this.upperBound = size;
			}
			arrayCount = 5;
			break;
		case UDT:
			objectCount = 5;
			break;
		default:
		}
	}

	
	/**
	 * with must be a ListType; any other MetaComplex throws ClassCastException.
	 */
	protected ListType(MetaComplex with) {
		super(with);
		this.lowerBound = ((ListType)with).lowerBound;
		this.upperBound = ((ListType)with).upperBound;
		this.arrayCount = ((ListType)with).arrayCount;
		this.objectCount = ((ListType)with).objectCount;
	}

	@Override
	protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {
		// attributes
		this.lowerBound = readInt(reader, null, "lower", Integer.MAX_VALUE);
		this.upperBound = readInt(reader, null, "upper", 0);
		this.arrayCount = readInt(reader, null, "arrays", 0);
		this.objectCount = readInt(reader, null, "objects", 0);
	}

	public void setBounds(int lowerBound, int upperBound, int arrayCount) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.arrayCount = arrayCount;
	}

	public void setObjectCount(int value) {
		this.objectCount = value;
	}

	/**
	 * Returns the accumulated lower bound of this array or Integer.MAX_VALUE.
	 * @return the lowest seen array size or Integer.MAX_VALUE if unknown
	 */
	public int getLowerBound() {
		return lowerBound;
	}

	/**
	 * Returns the accumulated upper bound of this array or 0.
	 * @return the largest seen array size or 0 if unknown
	 */
	public int getUpperBound() {
		return upperBound;
	}
	
	/**
	 * Returns the accumulated counter of array accesses.
	 * @return accumulated counter of complex array accesses
	 */
	public int getArrayCount() {
		return arrayCount;
	}
	
	/**
	 * Returns the accumulated counter of array element structure accesses.
	 * @return accumulated counter of complex array element structure accesses
	 */
	public int getObjectCount() {
		return objectCount;
	}
	
	@Override
	protected void writeAttributes(XMLStreamWriter ww) throws XMLStreamException {
		// write the interesting features
		if (lowerBound != Integer.MAX_VALUE) {
			ww.writeAttribute("lower", Integer.toString(lowerBound));
		}
		if (upperBound != 0) {
			ww.writeAttribute("upper", Integer.toString(upperBound));
		}
		if (arrayCount != 0) {
			ww.writeAttribute("arrays", Integer.toString(arrayCount));
		}
		if (objectCount != 0) {
			ww.writeAttribute("objects", Integer.toString(objectCount));
		}
	}

	/**
	 * LIST<> type serialization in JSON.
	 */
	@Override
	public void writeTo(ObjectNode jn, TypeMappingOptions options) {
		// The key is built from the name, then <label>, then {key type} for a MAP or [size] for a
		// LIST. A LIST named tags of size 3 gives "tags[3]", and size 0 gives "tags[]". The name
		// is left out when quoted or "~".
		StringBuilder equation = new StringBuilder();
		// first append typename if not null, not unnamed and any option for it
		if (!MetadataItem.isBracketed(getName()) && !getName().equals("~")) {
			equation.append(ColumnTypeSpec.escapeSpecialChars(getName()));
		}
		if (getLabel() != null) {
			equation.append('<').append(ColumnTypeSpec.escapeSpecialChars(getLabel())).append('>');
		}
		int from = 0; // the first index of the nested typespec.
		switch (kind) {
		case MAP:
			// from = 1 skips child 0, the map key, when value children are written in the last
			// branch.
			from = 1;
			// append the key type as braces enclosed first
			equation.append('{');
			ColumnSpec key = (ColumnSpec)getField(0);
			equation.append(key.sqlType(false));
			if(!Strings.isEmpty(key.getLabel())) {
				equation.append('<').append(ColumnTypeSpec.escapeSpecialChars(key.getLabel())).append('>');
			}
			equation.append('}');
			break;
		case LIST:
			if (transformFor(false) != ColumnTransform.JSONIFY) {
				equation.append('[');
				int sz = size();
				if (sz > 0) {
					equation.append(sz);
				}
				equation.append(']');
			}
			break;
		default:
			break; // UDT, TUPLE etc.
		}
		// Branch order matters: a single simple or UDT element is written in its expanded form
		// before the JSONIFY check, so for those JSONIFY only removes the brackets from the key.
		if (kind == ComplexKind.LIST && getFields().size() == 1 && getField(0).isSimple()) {
			// write the simple element type as the value
			ColumnSpec f = (ColumnSpec)this.getField(0);
			jn.put(equation.toString(), f.sqlType(false));
		}
		else if (kind == ComplexKind.LIST && getFields().size() == 1 && ((ListType)getField(0)).kind == ComplexKind.UDT) {
			// unravel LIST<UDT<->> type to an object
			ObjectNode junk = Strings.MAPPER.createObjectNode();
			jn.set(equation.toString(), junk);
			final ListType udt = (ListType)getField(0);
			for (int i = 0; i < udt.getFields().size(); ++i) {
				((JsonWriter)udt.getField(i)).writeTo(junk, options);
			}
		}
		else if ((kind == ComplexKind.MAP) && (getField(1).isComplex() && ((ListType)getField(1)).kind == ComplexKind.UDT)) {
			// unravel MAP<STRING,UDT<->> type to an object
			ObjectNode junk = Strings.MAPPER.createObjectNode();
			jn.set(equation.toString(), junk);
			final ListType udt = (ListType)getField(1);
			for (ColumnField cf : udt.getFields()) {
				((JsonWriter)cf).writeTo(junk, options);
			}
		}
		else if (transformFor(false) == ColumnTransform.JSONIFY) {
			jn.put(equation.toString(), "JSON");
		}
		else {
			ObjectNode junk = Strings.MAPPER.createObjectNode();
			jn.set(equation.toString(), junk);
			for (int i = from; i < getFields().size(); ++i) {
				((JsonWriter)getField(i)).writeTo(junk, options);
			}		
		}
	}

}
