package ner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * This class encapsulates a lookup entity. For a searchable fixed text
 * fragment two forms are supported: either as a character string that gets
 * tokenized on delimiters or as a list of tokens set at instantiation time.
 * <p>
 * Annotated variable name-value pairs are kept alongside the tokens.
 */
public class Entity {

	/** the tokens of the searchable fixed text part. */
	List<String> tokens = null;

	/** a collection of bound variable names and their values. */
	Map<String, Object> variables = null;

	/**
	 * Clones the entity.
	 * 
	 * @return the clone
	 */
	public Entity clone() {
		// The constructor builds a new token list and a new map, so the clone shares no
		// collections with this entity; variable values themselves are shared.
		return new Entity(this.tokens, this.variables);
	}

	/**
	 * Creates an entity from a list of tokens.
	 * 
	 * @param tokens
	 *            the text token list
	 * @param vars
	 *            the variable bindings
	 */
	public Entity(List<String> tokens, Map<String, Object> vars) {
		// Tokens are trimmed and blank ones dropped, e.g. [" New ", "", "York"] becomes [New,
		// York].
		this.tokens = removeEmpty(tokens);
		// A sorted copy: later changes to the caller's map do not reach this entity, and key order
		// is fixed, which equals relies on through toString.
		this.variables = new TreeMap<String, Object>(vars);
	}

	/**
	 * Creates an entity from a character string.
	 * 
	 * @param tokens
	 *            the text to tokenize
	 * @param vars
	 *            the variable bindings
	 */
	public Entity(String tokens, Map<String, Object> vars) {
		// With delimiters returned, each of - : , . ' is a token of its own and only spaces are
		// dropped below, e.g. "St. John's" gives [St, ., John, ', s].
		StringTokenizer st = new StringTokenizer(tokens, "-:,.' ", true);
		List<String> list = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			final String tmp = st.nextToken();
			if (!" ".equals(tmp)) {
				list.add(tmp);
			}
		}
		this.tokens = list;
		this.variables = new TreeMap<String, Object>(vars);
	}

	/**
	 * Eliminates empty items from the token list.
	 * 
	 * @param list
	 *            the original token list
	 * @return the list minus empty tokens
	 */
	private List<String> removeEmpty(List<String> list) {
		List<String> retval = new ArrayList<String>(list.size());
		for (String s : list) {
			s = s.trim();
			if (s.length() > 0) {
				retval.add(s);
			}
		}
		return retval;
	}

	/**
	 * Checks equality of entities.
	 * 
	 * @param o
	 *            the object to compare against
	 * @return true if the objects represent equal entities
	 */
	public boolean equals(Object o) {
		if (o instanceof Entity) {
			// Entities are equal when their tokens and their bindings in key order print the same.
			return this.toString().equals(o.toString());
		} else {
			return false;
		}
	}

	/**
	 * Returns a hash code consistent with equals.
	 * 
	 * @return the hash code of the string representation
	 */
	public int hashCode() {
		return this.toString().hashCode();
	}

	/**
	 * Returns a string representation of this entity.
	 * 
	 * @return a string representation of this entity
	 */
	public String toString() {
		return "(entity [" + this.tokens + "] " + this.variables + " )";
	}

	/**
	 * Retrieves the tokens contained in this entity.
	 * 
	 * @return the list of tokens contained in this
	 */
	public List<String> getTokens() {
		// Returns the stored list itself, so changes made through it alter this entity and its
		// equality.
		return this.tokens;
	}

	/**
	 * Retrieves a named variable.
	 * 
	 * @param varName
	 *            the name of the variable
	 * @return variable's value
	 */
	public Object get(String varName) {
		return variables.get(varName);
	}

	/**
	 * Retrieves the variable name-value pairs of this entity as a Map.
	 * 
	 * @return the variable name-value map
	 */
	public Map<String, Object> getVariables() {
		return this.variables;
	}

	/**
	 * Adds a new name value pair to the entity.
	 * 
	 * @param name
	 *            the variable name
	 * @param value
	 *            the variable's value
	 */
	public void addVariable(String name, Object value) {
		if (variables == null) {
			this.variables = new TreeMap<String, Object>();
		}
		this.variables.put(name, value);
	}

}
