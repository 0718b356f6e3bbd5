/*
 * Creates ColumnDefinition and MetaComplex items for a table definition and exposes the dialect
 * taken from its SchemaBuilder, which the ColumnDefinition constructors read.
 */
package dratalix.autorestphoenix.api;

import dratalix.autorestphoenix.api.core.PagingConfig;
import dratalix.autorestphoenix.api.metadata.ComplexKind;
import dratalix.autorestphoenix.api.metadata.DefinitionBase;
import dratalix.autorestphoenix.api.metadata.MetaComplex;
import dratalix.autorestphoenix.api.metadata.TargetTable;

/**
 * Implements factory to generate {@link ColumnDefinition} items.
 */
public class DefinitionFactory extends DefinitionBase
{
	protected final JdbcDialect connection;

	public DefinitionFactory(SchemaBuilder factory) {
		super(factory);
		this.connection = factory.getConnection();
	}

	@Override
	public ColumnDefinition createDefinition(TargetTable factory, String theName) {
		return new ColumnDefinition(factory,theName);
	}
	
	@Override
	public MetaComplex createComplex(TargetTable factory,
			ComplexKind kind, int count)
	{
		return new MetaComplex(factory,kind,count);
	}
	
	public JdbcDialect getConnection() {
		return this.connection;
	}
	
	public String getLabel() {
		return getName();
	}
	public PagingConfig getSession()
	{
		return null;
	}
	/**
	 * Yields the paging config's maximum page size, or 0 when getSession returns null, which it
	 * always does unless a subclass overrides it.
	 */
	public int getSessionFlags()
	{
		return getSession()==null?0:getSession().getMaximumPageSize();
	}
}
