/*
 * Abstract base for a named value that subclasses bind to a ColumnBase type, read from an
 * AbstractSession, then prepare and finish; getType returns the name set through setName, not a
 * type.
 */
package dratalix.autorestphoenix.api.io;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.metadata.ColumnBase;
import dratalix.autorestphoenix.api.parser.ParserContext;

public abstract class Value {
	static String revision = "$Revision: #3 $";

	/**
	 * This stays null until setName is called, and getType returns it as is.
	 */
	private String name;

	public String getType() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public abstract ColumnBase getValue();

	public abstract void prepare() throws PhoenixException;

	public abstract boolean isComplete();

	public abstract void readWith(AbstractSession source, ColumnBase type, String name, ParserContext context) throws PhoenixException;

	public abstract void finish() throws PhoenixException;

	public abstract void bindType(ColumnBase type) throws PhoenixException;

	public abstract void readFrom(AbstractSession source) throws PhoenixException;
}
