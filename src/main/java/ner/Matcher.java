package ner;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * This class implements approximate and exact string matching of fixed text
 * fragments. It provides a search which ignores word order of the searched
 * text, it provides a search which ignores punctuation, tokenization and
 * diacritics as well as a simple exact search. All searches support
 * case-sensitivity.
 */
public class Matcher {

	/** DEBUG flag. */
	public static boolean DEBUG = false;

	/**
	 * Finds a set of entities, stored as token sequences, in a line of text.
	 * 
	 * @param entities
	 *            the token sequences
	 * @param input
	 *            the input line
	 * @param props
	 *            the parameter settings
	 * @return the list of matches as token offsets
	 */
	public static List<Match> findEntitiesInLine(List<Entity> entities,
			List<String> input, Properties props) {
		// Passes neither stopwords nor blockwords.
		return findEntitiesInLine(entities, input, null, props);
	}

	/**
	 * Finds a set of entities, stored as token sequences, in a line of text.
	 * 
	 * @param entities
	 *            the token sequences
	 * @param input
	 *            the input line
	 * @param stopwords
	 *            stopwords
	 * @param props
	 *            the parameter settings
	 * @return the list of matches as token offsets
	 */
	public static List<Match> findEntitiesInLine(List<Entity> entities,
			List<String> input, Set<String> stopwords, Properties props) {
		// Kept ordered by start. Matches of different entities over one range merge into a single
		// chain, and overlapping or contained ones are all kept.
		List<Match> retval = new LinkedList<Match>();
		if (entities == null)
			return retval;
		for (Entity entity : entities) {
			List<Match> result = findEntityInLine(entity.getTokens(), input,
					stopwords, null, props);
			for (Match match : result) {
				match.setEntity(entity);
				addOrMergeMatch(retval, match, false);
			}
		}
		// Collections.sort is stable, so equal scores keep their start order.
		return sortByScore(retval);
	}

	/**
	 * Sorts a list of matches in descending order according to their scores.
	 * 
	 * @param list
	 *            the list of matches
	 * @return the score-sorted list
	 */
	private static List<Match> sortByScore(List<Match> list) {
		Collections.sort(list, new Comparator<Match>() {
			public int compare(Match o1, Match o2) {
				// Scores produced by match lie in 0..100, so this subtraction cannot overflow. The
				// reversed operands give descending order.
				return o2.getScore() - o1.getScore();

			}
		});
		return list;
	}

	/**
	 * Finds a set of entities, stored as token sequences, in a line of text.
	 * 
	 * @param entities
	 *            the token sequences
	 * @param input
	 *            the input line
	 * @param stopwords
	 *            stopwords
	 * @param blockwords
	 *            a set of blocked words for which to give no credit for an
	 *            attempted match
	 * @param props
	 *            the parameter settings
	 * @return the list of matches as token offsets
	 */
	public static List<Match> findEntitiesInLine(List<Entity> entities,
			List<String> input, Set<String> stopwords, Set<String> blockwords,
			Properties props) {
		List<Match> retval = new LinkedList<Match>();
		if (entities == null)
			return retval;
		for (Entity entity : entities) {
			List<Match> result = findEntityInLine(entity.getTokens(), input,
					stopwords, blockwords, props);
			for (Match match : result) {
				match.setEntity(entity);
				addOrMergeMatch(retval, match, false);
			}
		}
		return sortByScore(retval);
	}

	/**
	 * Add a match to the list. If a match with the same span is found, then it
	 * is attempted to be merged with the given match, otherwise the match is
	 * added to the list. Then, if the flag is set, if a match which contains the
	 * given one is found then the given match is discarded. The list is kept in
	 * increasing order according to the start positions of the matches and if
	 * necessary the given element is placed at the correct position.
	 * 
	 * @param list
	 *            the list of matches to add our match element to
	 * @param match
	 *            the match to add
	 * @param skipContained
	 *            whether to discard a match contained in an existing one
	 * @return the list with the match added to or merged
	 */
	private static List<Match> addOrMergeMatch(List<Match> list, Match match,
			boolean skipContained) {
		for (int index = 0; index < list.size(); index++) {
			final Match compare = list.get(index);
			// The list is ascending by start, so this is the insertion point.
			if (compare.getStart() > match.getStart()) {
				list.add(index, match);
				return list;
			} else if (compare.hasSameRange(match)) {
				compare.addMatch(match);
				return list;
			} else if (skipContained && compare.contains(match)) {
				return list;
			}
		}
		list.add(match);
		return list;
	}

	/**
	 * Finds the occurrence of the entity specified as a list of tokens in the
	 * input list of tokens, taking into account only distance and case.
	 * 
	 * @param input
	 *            the list of tokens to look into
	 * @param props
	 *            the parameter settings
	 * @return the list of matches as token offsets
	 */
	public static List<Match> findEntityInLine(List<String> entity,
			List<String> input, Properties props) {
		return findEntityInLine(entity, input, null, null, props);
	}

	/**
	 * Finds the occurrence of the entity specified as a list of tokens in the
	 * input list of tokens, taking into account stop words as well.
	 * 
	 * @param input
	 *            the list of tokens to look into
	 * @param props
	 *            the parameter settings
	 * @return the list of matches as token offsets
	 */
	public static List<Match> findEntityInLine(List<String> entity,
			List<String> input, Set<String> stopwords, Properties props) {
		return findEntityInLine(entity, input, stopwords, null, props);
	}

	/**
	 * Finds all occurrences of the entity specified as a list of tokens in the
	 * input list of tokens, taking into account only distance and case.
	 * 
	 * @param input
	 *            the list of tokens to look into
	 * @param props
	 *            the parameter settings
	 * @return the list of matches as token offsets
	 */
	public static List<Match> findEntityInLine(List<String> entity,
			List<String> input, Set<String> stopwords, Set<String> blockwords,
			Properties props) {
		List<Match> retval = new LinkedList<Match>();
		// A missing setting means 0. A non-integer value throws NumberFormatException.
		final int threshold = Integer.parseInt(props.getProperty(
				"score threshold", "0"));

		// Longest windows come first, so with skipContained true, shorter windows inside an
		// already found match are dropped. An entity longer than the input gets no full-size
		// window, and an empty entity gets no window at all.
		scan_size: for (int window_size = entity.size(); window_size > 0; window_size--) {
			for (int offset = input.size() - window_size; offset >= 0; offset--) {
				final List<String> compare = input.subList(offset, offset
						+ window_size);
				final int score = match(compare, entity, stopwords, blockwords,
						props);
				// A zero score is never kept, even with threshold 0.
				if (score > 0 && score >= threshold) {
					Match m = new Match(offset, offset + window_size, score);
					addOrMergeMatch(retval, m, true);
				}
			}
			// --- in exact mode only the full entity length is scanned ----
			if ("exact".equals(props.getProperty("word match", "exact"))) {
				break scan_size;
			}
		}
		return sortByScore(retval);
	}

	/**
	 * Matches two token lists together, returning a score defining the
	 * similarity between them.
	 * 
	 * @param input
	 *            the input list to look into
	 * @param entity
	 *            the entity we're looking for in the input list
	 * @param props
	 *            the parameter settings
	 * @return a number specifying the similarity level: < 100 means imperfect
	 *         match, == 100 means perfect match
	 */
	public static int match(List<String> input, List<String> entity,
			Properties props) {
		return match(input, entity, null, null, props);
	}

	/**
	 * Matches two token lists together, returning a score defining the
	 * similarity between them.
	 * 
	 * @param input
	 *            the input list to look into
	 * @param entity
	 *            the entity we're looking for in the input list
	 * @param stopwords
	 *            stopwords
	 * @param blockwords
	 *            a set of blocked words for which to give no credit for an
	 *            attempted match
	 * @param props
	 *            the parameter settings
	 * @return a number specifying the similarity level: < 100 means imperfect
	 *         match, == 100 means perfect match
	 */
	public static int match(List<String> input, List<String> entity,
			Set<String> stopwords, Set<String> blockwords, Properties props) {
		if (DEBUG) {
			System.err.println("BLOCK: " + blockwords);
		}
		if (blockwords != null) {
			// The copy leaves the caller's list, here a view into the whole line, untouched.
			// Blocking compares input tokens case-sensitively.
			List<String> newInput = new ArrayList<String>();
			for (int i = 0; i < input.size(); i++) {
				if (blockwords.contains(input.get(i))) {
					if (DEBUG) {
						System.err.println("blocked :-> " + entity);
					}
					// The placeholder keeps the blocked token's slot, so sizes and positions stay
					// aligned with the entity.
					newInput.add("* * *");
				} else {
					newInput.add(input.get(i));
				}
			}
			input = newInput;
		}

		// Applies in every word-match mode and skips the stopword check.
		if (entity.size() == 1 && input.size() == 1) {
			return matchSingleItem(input.get(0), entity.get(0), props);
		}

		if ("exact".equals(props.getProperty("word match", "exact"))) {
			if (input.size() != entity.size()) {
				return 0;
			}
			// matchSingleItem returns only 0 or 100 and the loop stops at the first 0, so the
			// result is 100 only when every position matches.
			int retval = matchSingleItem(input.get(0), entity.get(0), props);
			int index = 1;
			while (index < input.size() && retval > 0) {
				retval = matchSingleItem(input.get(index), entity.get(index),
						props);
				index++;
			}
			return retval;
		} else if ("tolerant".equals(props.getProperty("word match", "exact"))) {
			int score = 0;
			int i_index = 0;
			int e_index = 0;
			int stop = 0;
			// A mismatch skips only the entity token, which may be absent from the input; a match
			// advances both. E.g. entity [New, York, City] against input [New, City] matches two
			// tokens and scores 2*100/3 = 66.
			while (e_index < entity.size() && i_index < input.size()) {
				final int cmp = matchSingleItem(input.get(i_index),
						entity.get(e_index), props);
				if (DEBUG) {
					System.err.println(input.get(i_index));
					System.err.println(entity.get(e_index));
					System.err.println(cmp);
				}
				if (cmp == 0) {
					e_index += 1;
				} else {
					if (stopwords != null) {
						String caseSensitive = props.getProperty(
								"case sensitive", "false");
						// When matching is case-insensitive, stopword entries must be lower case
						// to be found.
						String check = entity.get(e_index);
						if ("false".equals(caseSensitive)) {
							check = check.toLowerCase();
						}
						if (stopwords.contains(check)) {
							stop++;
						}
					}
					score += 1;
					i_index += 1;
					e_index += 1;
				}
			}
			// Rejects leftover unmatched input tokens and windows whose matched tokens are all
			// stopwords, including windows with no matches at all (0 == 0).
			if (i_index < input.size() || stop == score) {
				return 0;
			}
			return score * 100 / entity.size();
		} else if ("free".equals(props.getProperty("word match", "exact"))) {
			int score = 0;
			int stop = 0;
			for (int i = 0; i < input.size(); i++) {
				// Every input token must occur somewhere in the entity, in any order. Each is
				// checked on its own, so a repeated input token can reuse one entity token. E.g.
				// [York, New] against entity [New, York] scores 2*100/2 = 100.
				if (!contains(entity, input.get(i), props)) {
					return 0;
				} else {
					if (stopwords != null) {
						String caseSensitive = props.getProperty(
								"case sensitive", "false");
						String check = input.get(i);
						if ("false".equals(caseSensitive)) {
							check = check.toLowerCase();
						}
						if (stopwords.contains(check)) {
							stop++;
						}
					}
					score += 1;
				}
			}
			if (stop == score) {
				return 0;
			}
			return score * 100 / entity.size();
		}
		// An unknown mode gives no match.
		return 0;
	}

	/**
	 * Checks whether a given string is contained in a list according to the
	 * settings in the parameter file.
	 * 
	 * @param haystack
	 *            the list we're looking into
	 * @param needle
	 *            the string we're looking for in the list
	 * @param props
	 *            the parameter settings
	 * @return true if the string is contained in the list
	 */
	static boolean contains(List<String> haystack, String needle,
			Properties props) {
		for (int index = 0; index < haystack.size(); index++) {
			if (matchSingleItem(haystack.get(index), needle, props) > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches two strings together, returning a score defining the similarity
	 * between them.
	 * 
	 * @param input
	 *            the input string to match to
	 * @param entity
	 *            the entity we're looking for in the input string
	 * @param props
	 *            the parameter settings
	 * @return 100 if the strings match according to the settings, 0 otherwise
	 */
	static int matchSingleItem(String input, String entity, Properties props) {
		final String caseSensitive = props.getProperty("case sensitive",
				"false");
		final String spellingTolerance = props.getProperty(
				"spelling threshold", "100");
		final String removeDiacritics = props.getProperty("remove diacritics",
				"false");
		if (input.equals(entity)) {
			return 100;
		}
		// Only the entity side is stripped; the input is compared as given.
		if ("true".equals(removeDiacritics)) {
			entity = removeDiacritics(entity);
			if (input.equals(entity)) {
				return 100;
			}
		}
		if ("false".equals(caseSensitive)) {
			if (input.equalsIgnoreCase(entity)) {
				return 100;
			}
		}
		// The default threshold "100" turns fuzzy matching off. Tokens with digits are never
		// fuzzy-matched, so 1999 and 1998 stay distinct.
		if ("100".equals(spellingTolerance) || containsDigit(input)) {
			return 0;
		}
		final int distance;
		if ("false".equals(caseSensitive)) {
			distance = levenshteinDistance(input.toLowerCase(),
					entity.toLowerCase());
		} else {
			distance = levenshteinDistance(input, entity);
		}
		// The value is a similarity percentage, not an edit count, so higher means closer. E.g.
		// colour vs color is 1 edit over a longer length of 6, giving 83, which matches at
		// threshold 80.
		if (distance >= Integer.parseInt(spellingTolerance, 10)) {
			return 100;
		}
		return 0;
	}

	/**
	 * Checks whether a string contains at least one digit character.
	 * 
	 * @param str
	 *            the string to check
	 * @return true if the string contains a digit
	 */
	private static boolean containsDigit(String str) {
		int len = str.length();
		while (len-- > 0) {
			if (Character.isDigit(str.charAt(len))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Remove accents from a character string.
	 * 
	 * @param str
	 *            the character string to clear
	 * @return the diacritic cleaned version of the character string
	 */
	static String removeDiacritics(String str) {
		// NFD splits an accented letter into its base letter plus combining marks, and the regex
		// removes the marks, so é becomes e. Letters without a decomposition, such as ø, are left
		// as they are.
		return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll(
				"\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * Returns a value between 0 and 100 encoding the distance between the two
	 * given strings, criterion being the minimal number of editing operations
	 * (delete, insert, replace) needed to transform the first string into the
	 * second.
	 * 
	 * @param s
	 *            the first string to compare
	 * @param t
	 *            the second string to compare
	 * @return the distance between 0% (totally different) and 100% (exact
	 *         match)
	 */
	static int levenshteinDistance(String s, String t) {
		if (s.length() == 0 || t.length() == 0) {
			return (s.length() == t.length()) ? 100 : 0;
		}
		// Two rolling rows of the edit-distance table: v0 is the previous row and v1 the current
		// one, so memory grows only with the length of t.
		int[] v0 = new int[t.length() + 1];
		int[] v1 = new int[t.length() + 1];
		for (int i = 0; i < v0.length; i++) {
			v0[i] = i;
		}
		for (int i = 0; i < s.length(); i++) {
			// Cost of deleting the first i+1 characters of s.
			v1[0] = i + 1;
			for (int j = 0; j < t.length(); j++) {
				final int cost = (s.charAt(i) == t.charAt(j)) ? 0 : 1;
				// The cheapest of deletion, insertion, and substitution or keep.
				v1[j + 1] = minimum(v1[j] + 1, v0[j + 1] + 1, v0[j] + cost);
			}
			for (int j = 0; j < v0.length; j++) {
				v0[j] = v1[j];
			}
		}
		// s is non-empty here, so v1 holds the last computed row. Dividing by the longer length
		// scales the result to 0..100.
		return (int) (100 * (1 - (double) v1[t.length()]
				/ maximum(s.length(), t.length())));
	}

	/**
	 * Returns the minimum of three numbers.
	 * 
	 * @param a
	 *            the first number
	 * @param b
	 *            the second number
	 * @param c
	 *            the third number
	 * @return the minimum
	 */
	private static int minimum(int a, int b, int c) {
		if (a <= b && a <= c) {
			return a;
		} else if (b <= c) {
			return b;
		} else {
			return c;
		}
	}

	/**
	 * Returns the maximum of two numbers.
	 * 
	 * @param a
	 *            the first number
	 * @param b
	 *            the second number
	 * @return the maximum
	 */
	private static int maximum(int a, int b) {
		if (a > b) {
			return a;
		} else {
			return b;
		}
	}

}
