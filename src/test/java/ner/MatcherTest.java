/*
 * Calls Matcher's static methods directly, without an NER, on lowercase token lists against entity
 * tokens. match scores a whole token sequence, while findEntityInLine and findEntitiesInLine
 * locate matches by position. Two optional word sets are checked: words in the first set cannot
 * match on their own, and words in the second set are cut out of a match.
 */
package ner;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class MatcherTest
{
    @Test
    public void matchesTokenListsAsALibrary()
    {
        Properties tolerant = NERTest.props("word match", "tolerant");
        List<String> line = Arrays.asList("the", "new", "york", "office");
        List<String> newYork = Arrays.asList("New", "York");
        // Case is ignored by default, so new york scores 100 against New York, while the reversed
        // order scores 0 in the default word mode.
        assertEquals(100, Matcher.match(Arrays.asList("new", "york"), newYork, new Properties()));
        assertEquals(0, Matcher.match(Arrays.asList("york", "new"), newYork, new Properties()));

        List<Match> found = Matcher.findEntityInLine(newYork, line, new Properties());
        assertEquals(1, found.size());
        // Start is inclusive and end exclusive: new york sits at positions 1 and 2, giving 1 and
        // 3.
        assertEquals(1, found.get(0).getStart());
        assertEquals(3, found.get(0).getEnd());

        List<String> theHague = Arrays.asList("The", "Hague");
        // In tolerant mode the lone word the at position 0 is enough for a partial The Hague
        // match.
        assertEquals(1, Matcher.findEntityInLine(theHague, line, tolerant).size());
        // Putting the in the first set removes that partial match.
        assertEquals(0, Matcher.findEntityInLine(theHague, line, Collections.singleton("the"), tolerant).size());
        assertEquals(100, Matcher.match(Arrays.asList("new", "york"), newYork, null, null, tolerant));
        // york in the second set drops the whole-sequence score to 0.
        assertEquals(0, Matcher.match(Arrays.asList("new", "york"), newYork, null,
                Collections.singleton("york"), tolerant));

        List<Entity> entities = Arrays.asList(new Entity(newYork, new HashMap<String, Object>()),
                new Entity(theHague, new HashMap<String, Object>()));
        // In tolerant mode both entities match: New York fully and The Hague through the.
        assertEquals(2, Matcher.findEntitiesInLine(entities, line, tolerant).size());
        assertEquals(1, Matcher.findEntitiesInLine(entities, line, Collections.singleton("the"), tolerant).size());
        // With york in the second set, New York still matches but only as new at 1-2, one of two
        // tokens, hence 50; it is the second entry.
        List<Match> blocked = Matcher.findEntitiesInLine(entities, line, null,
                new HashSet<>(Arrays.asList("york")), tolerant);
        assertEquals(2, blocked.size());
        assertEquals(newYork, blocked.get(1).getEntity().getTokens());
        assertEquals(2, blocked.get(1).getEnd());
        assertEquals(50, blocked.get(1).getScore());
    }
}
