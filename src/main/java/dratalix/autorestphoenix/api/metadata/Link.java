/*
 * Describes a navigable relation from a source table's key columns to columns of a target table,
 * pairing slot i on one side with slot i on the other. The first constructor derives the target
 * columns and the allowed directions from a Binding and Options; the second takes the columns
 * directly and allows only downstream navigation. Both build a readable name from database and
 * table names joined by a direction marker.
 */
package dratalix.autorestphoenix.api.metadata;

import java.util.HashSet;

public class Link extends MetadataItem {

	static String revision = "$Revision: #5 $";

	//  Structure mode
	private static final int MODE_BOTH = 1;					//  Binding in both directions
	private static final int MODE_DOWN = 2;					//  Binding allows downstream navigation
	private static final int MODE_UP = 3;					//  Binding allows upstream navigation

	final Context context;
	final Binding binding;
	final Options options;
	private int mode;
	private Table source;
	private MetadataField sourceSlots[];
	private Table target;
	private MetadataField targetSlots[];
	/**
	 * Names already handed out by uniqueName on this instance.
	 */
	private final HashSet<String> usedNames = new HashSet<String>();

	public Link(Context context, Table l_target, Table l_source, Options options, Binding binding) {
		this.context = context;
		this.options = options;
		this.binding = binding;
		this.source = l_source;
		this.target = l_target;

		int binding_count;

		// One target column per binding key, found in the target table by the binding's target
		// key, so targetSlots[i] lines up with key i; the source side is the source table's own
		// key columns.
		this.targetSlots = new MetadataField[binding_count = binding.getKeyCount()];
		for (int i = 0; i < binding_count; i++) {
			this.targetSlots[i] = this.target.getColumnByKey(binding.getTargetKey(i));
		}
		sourceSlots = source.getKeyColumns();
		// Upstream from the binding plus downstream from the options gives BOTH, upstream alone
		// gives UP, and no upstream gives DOWN whatever the options say.
		String suffix = "_both_";
		if (binding.allowsUpstream())
			if (options.allowsDownstream())
				mode = MODE_BOTH;
			else {
				mode = MODE_UP;
				suffix = "_up_";
			}
		else {
			mode = MODE_DOWN;
			suffix = "_down_";
		}

		// For example, source sales.orders and target crm.client in DOWN mode give
		// sales_orders_down_crm_client.
		StringBuilder s = new StringBuilder(256);
		s.append(((MetadataItem) source.database).name);
		s.append('_');
		s.append(((MetadataItem) source).name);
		s.append(suffix);
		s.append(((MetadataItem) target.database).name);
		s.append('_');
		s.append(((MetadataItem) target).name);

		super.name = uniqueName(s.toString());
	}

	/**
	 * The caller's target columns must line up index by index with the source key columns; no
	 * binding is kept and the name uses _to_.
	 */
	public Link(Context context, Options options, Table source, Table target, MetadataField[] targetSlots) {
		this.context = context;
		this.options = options;
		this.binding = null;
		this.source = source;
		this.target = target;
		this.targetSlots = targetSlots;
		this.sourceSlots = source.getKeyColumns();
		this.mode = MODE_DOWN;

		StringBuilder s = new StringBuilder(256);
		s.append(((MetadataItem) source.database).name);
		s.append('_');
		s.append(((MetadataItem) source).name);
		s.append("_to_");
		s.append(((MetadataItem) target.database).name);
		s.append('_');
		s.append(((MetadataItem) target).name);

		super.name = uniqueName(s.toString());
	}

	/**
	 * Appends _1, _2 and so on until the name is not in usedNames, then records it; with a and a_1
	 * already used, a call with a returns a_2.
	 */
	final String uniqueName(String baseName) {
		String name = baseName;
		int i = 1;
		while (usedNames.contains(name)) {
			name = baseName + '_' + Integer.toString(i);
			i++;
		}
		usedNames.add(name);
		return name;
	}

	public int getSourceCount() {
		return sourceSlots.length;
	}

	public Table getSource() {
		return source;
	}

	public MetadataField getSourceSlot(int i) {
		return sourceSlots[i];
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException when the source table has no key columns.
	 */
	public MetadataField getFirstSourceSlot() {
		return sourceSlots[0];
	}

	public Table getTarget() {
		return target;
	}

	public MetadataField getFirstTargetSlot() {
		return targetSlots[0];
	}

	public MetadataField getTargetSlot(int i) {
		return targetSlots[i];
	}

	public boolean isOptionEnabled() {
		return options.isEnabled();
	}

	public Options getOptions() {
		return options;
	}

	public Binding getBinding() {
		return binding;
	}

	/**
	 * True in BOTH and DOWN modes.
	 */
	public boolean allowsDownstream() {
		return mode != MODE_UP;
	}

	/**
	 * True in BOTH and UP modes.
	 */
	public boolean allowsUpstream() {
		return mode != MODE_DOWN;
	}

	public Service getTargetService() {
		return target.database;
	}

	public Service getSourceService() {
		return source.database;
	}

	/** Find the index of a matching source/target column pair */
	public int indexOfSlotPair(MetadataField src, MetadataField tgt) {
		// Columns are compared by identity rather than equals, and -1 means no position holds
		// both.
		int l = sourceSlots.length;
		for (int i = 0; i < l; i++)
			if (src == sourceSlots[i] && tgt == targetSlots[i])
				return i;
		return -1;
	}
}
