/*
 * Represents a service that owns tables as resources and a set of operations, each kept as an
 * array for positional access and a map for name lookup. Resources must be set with setResources
 * before they are read, while operations may arrive lazily: the operation getters run a registered
 * loader the first time they find no operations. The service also carries active and loaded flags
 * and its parent schema builder.
 */
package dratalix.autorestphoenix.api.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Service extends MetadataItem {

	static String revision = "$Revision: #4 $";

	private Table resources[];

	private HashMap<String, Table> resourcesByName;
	private Operation operations[];
	private HashMap<String, Operation> operationsByName;
	final Context context;
	final AbstractSchemaBuilder parent;
	boolean active;
	boolean loaded;
	private Runnable loader;

	public Service(Context context, AbstractSchemaBuilder parent, boolean active) {
		this.context = context;
		this.parent = parent;
		this.active = active;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isLoaded() {
		return loaded;
	}

	// Resources

	public void setResources(ArrayList<Table> list) {
		int count = list.size();
		// Capacity is the count plus 30 of headroom; with duplicate names the later table wins in
		// the map while both stay in the array.
		resourcesByName = new HashMap<String, Table>(count + 30);
		resources = new Table[count];
		list.toArray(resources);
		for (int i = 0; i < count; i++) {
			Table n = resources[i];
			resourcesByName.put(n.getName(), n);
		}
	}

	public Context getContext() {
		return context;
	}

	public int getResourceCount() {
		return resources.length;
	}

	public Table getResource(int i) {
		return resources[i];
	}

	public Table getResourceByName(String name) {
		return resourcesByName.get(name);
	}

	public Table[] getResources() {
		return resources;
	}

	/**
	 * Set the operations for this service
	 */
	public void setOperations(List<Operation> operations) {
		int count = operations.size();
		operationsByName = new HashMap<String, Operation>(count + 30);
		this.operations = new Operation[count];
		operations.toArray(this.operations);
		for (int i = 0; i < count; i++) {
			Operation n = this.operations[i];
			operationsByName.put(n.getName(), n);
		}
	}

	/**
	 * Return the number of operations for this service
	 */
	public int getOperationCount() {
		// A null array triggers the one-time load before the length is read.
		if (operations == null)
			ensureLoaded();
		return operations.length;
	}

	/**
	 * Return the operation at a specified position
	 */
	public Operation getOperation(int i) {
		if (operations == null)
			ensureLoaded();
		return operations[i];
	}

	/**
	 * Return the operation with a specified name
	 */
	public Operation getOperationByName(String name) {
		if (operations == null)
			ensureLoaded();
		return operationsByName.get(name);
	}

	public void setLoader(Runnable l) {
		this.loader = l;
	}

	/**
	 * The loader is cleared before it runs, so it runs at most once even if it calls back into the
	 * operation getters; if it sets no operations, an empty array makes the count 0.
	 */
	private final void ensureLoaded() {
		if (loader != null) {
			Runnable l = loader;
			this.loader = null;
			l.run();
		}
		if (operations == null)
			operations = new Operation[0];
	}

	public AbstractSchemaBuilder getParent() {
		return parent;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean isActive) {
		this.active = isActive;
	}

	@Override
	public String toString() {
		// Gives the service name followed by the parent's name in parentheses.
		return super.name + " (" + ((MetadataItem) parent).name + ')';
	}
}
