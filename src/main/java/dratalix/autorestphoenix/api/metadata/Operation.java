/*
 * Holds an operation's arguments and results as ordered arrays with name lookups, and records the
 * Service it belongs to. setArguments and setResults replace an array and its map together, so
 * positional and name lookups stay in step.
 */
package dratalix.autorestphoenix.api.metadata;

import java.util.HashMap;

public class Operation extends MetadataItem {
	static String revision = "$Revision: #4 $";

	private Argument arguments[];
	private Result results[];
	private HashMap<String, Argument> argumentsByName;
	protected HashMap<String, Result> resultsByName;
	private Service service;
	/**
	 * Hides the inherited name field; getName2 and setName2 touch only this one.
	 */
	protected String name;

	final void setService(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}

	public String getName2() {
		return name;
	}

	public void setName2(String name) {
		this.name = name;
	}

	/**
	 * Null is checked first because getArgumentCount needs setArguments to have run.
	 */
	public boolean hasArguments() {
		return arguments != null && getArgumentCount() > 0;
	}

	public int getArgumentCount() {
		return arguments.length;
	}

	public int getResultCount() {
		return results.length;
	}

	public Argument getArgument(int i) {
		return arguments[i];
	}

	public Result getResult(int i) {
		return results[i];
	}

	public Argument getArgumentByName(String name) {
		return argumentsByName.get(name);
	}

	public void setArguments(Argument arguments[]) {
		this.arguments = arguments;
		this.argumentsByName = new HashMap<String, Argument>();
		// Keyed by getName(); with two arguments of the same name only the later stays in the map,
		// though both stay in the array.
		for (Argument r : arguments)
			this.argumentsByName.put(r.getName(), r);
	}

	public void setResults(Result results[]) {
		this.results = results;
		this.resultsByName = new HashMap<String, Result>();
		for (Result r : results)
			this.resultsByName.put(r.getName(), r);
	}
}
