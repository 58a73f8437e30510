package ner;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * This class encapsulates the result of a match. A match is described by
 * offsets delimiting the matching region in a character string and the entity
 * that produced the said match. The offsets are described by the indexes in
 * the token list.
 */
public class Match {

	/** The index of the first token of this match. */
	private int start = 0;

	/** The index immediately after the last token of this match. */
	private int end = 0;

	/** the similarity score. */
	private int score = 0;

	/** value of this is the entity that produced the match. */
	private Entity entity = null;

	/**
	 * Next alternative for the same range. addMatch keeps the chain in descending score order,
	 * with ties in arrival order.
	 */
	private Match next = null;

	/**
	 * Create a match.
	 * 
	 * @param start
	 *            the index of the first token of this match
	 * @param end
	 *            the index immediately after the last token of this match
	 * @param score
	 *            the similarity score
	 */
	public Match(int start, int end, int score) {
		this.start = start;
		this.end = end;
		this.score = score;
	}

	/**
	 * Sets the entity that produced this match.
	 * 
	 * @param e
	 *            the entity that produced this match
	 */
	public void setEntity(Entity e) {
		this.entity = e;
	}

	/**
	 * Retrieves the entity that produced this match.
	 * 
	 * @return the entity that produced this match
	 */
	public Entity getEntity() {
		return this.entity;
	}

	/**
	 * Returns a string representation of this match.
	 * 
	 * @return a string representation of this match
	 */
	public String toString() {
		return "(match " + start + "-" + end + " (" + score + ") " + entity
				+ ")";
	}

	/**
	 * Gets the start position of the matching region.
	 * 
	 * @return the start position of the matching region
	 */
	public int getStart() {
		return start;
	}

	/**
	 * Gets the end position of the matching region.
	 * 
	 * @return the end position of the matching region
	 */
	public int getEnd() {
		return end;
	}

	/**
	 * Gets the score of the matching.
	 * 
	 * @return the score of the match
	 */
	public int getScore() {
		return score;
	}

	/**
	 * Checks whether this match contains another one.
	 * 
	 * @param other
	 *            the match we're checking against
	 * @return true if this match contains the other
	 */
	public boolean contains(Match other) {
		// Bounds are inclusive, so a match contains itself and any match with the same range.
		if (this.start > other.getStart()) {
			return false;
		} else if (this.end < other.getEnd()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Checks whether this match covers the same range as another one.
	 * 
	 * @param other
	 *            the match we're checking against
	 * @return true if both matches have the same start and end
	 */
	public boolean hasSameRange(Match other) {
		return (this.start == other.getStart() & this.end == other.getEnd());
	}

	/**
	 * The chain of alternatives reached through next is not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Match) {
			final Match other = (Match) o;
			if (this.start == other.getStart() && this.end == other.getEnd()
					&& this.score == other.getScore()) {
				if (this.entity == null && other.getEntity() == null) {
					return true;
				} else if (entity == null) {
					return false;
				} else {
					return this.entity.equals(other.getEntity());
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns a hash code consistent with equals.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(this.start, this.end, this.score, this.entity);
	}

	public void addMatch(Match m) {
		// If m scores higher, the two nodes trade contents, so the higher score stays here and the
		// lower one moves on down the chain. E.g. chain 90, 50 plus 70 gives 90, 70, 50.
		if (this.score < m.getScore()) {
			// swap entity, score and range
			Entity tmp = this.entity;
			this.entity = m.getEntity();
			m.entity = tmp;
			int tmp_s = this.score;
			this.score = m.getScore();
			m.score = tmp_s;
			int tmp_b = this.start;
			this.start = m.getStart();
			m.start = tmp_b;
			int tmp_e = this.end;
			this.end = m.getEnd();
			m.end = tmp_e;
		}
		if (this.next == null) {
			this.next = m;
		} else {
			// Recursion depth grows with the chain length.
			this.next.addMatch(m);
		}
	}

	public Match next() {
		return this.next;
	}

	/**
	 * Retrieves the number of entities for the given match stored in a list.
	 */
	public int number() {
		// Counts this node plus every chained alternative.
		if (this.next == null) {
			return 1;
		} else {
			return 1 + this.next.number();
		}
	}

	/**
	 * Retrieves the entities of this match and of all chained matches as a
	 * list.
	 * 
	 * @return a list of all entities matched at this position
	 */
	public List<Entity> allMatches() {
		// Follows chain order, so the highest score comes first. An entry is null where no entity
		// was set.
		List<Entity> retval = new LinkedList<Entity>();
		Match m = this;
		while (m != null) {
			retval.add(m.getEntity());
			m = m.next();
		}
		return retval;
	}
}
