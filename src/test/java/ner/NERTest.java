/*
 * Tests NER end to end: loading entity tables from the class path and over HTTP, the command-line
 * main, and adding or replacing entities and settings. Further tests show how word match mode,
 * case, spelling, diacritics, score threshold, stopwords, blockwords and the token index change
 * what recogniseEntities returns. Static helpers build Properties from key-value pairs, build an
 * NER from names, render matches as strings, and check that a RuntimeException carries a given
 * error text; the other test classes reuse props.
 */
package ner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import engine.Engine;

public class NERTest
{
    /**
     * Takes arguments two at a time as key then value, so props("word match", "tolerant") yields
     * one setting.
     */
    static Properties props(String... keysAndValues)
    {
        Properties retval = new Properties();
        for(int i = 0; i < keysAndValues.length; i += 2)
            retval.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        return retval;
    }

    /**
     * Starts from an empty entity list and gives each name a name attribute equal to itself, so
     * found can print it; settings may be null for defaults.
     */
    static NER ner(Properties settings, String... names)
    {
        NER retval = new NER("entity", new ArrayList<Entity>(), settings);
        for(String name : names)
            retval.addEntity(name, "name=" + name);
        return retval;
    }

    /**
     * Renders each match as name start-end score, such as New York City 1-4 100.
     */
    static List<String> found(List<Match> matches)
    {
        List<String> retval = new ArrayList<>();
        for(Match m : matches)
            retval.add(m.getEntity().get("name") + " " + m.getStart() + "-" + m.getEnd() + " " + m.getScore());
        return retval;
    }

    static List<String> recognise(NER ner, String line)
    {
        // Splits on single spaces, so a leading space as in " York" yields an empty first token.
        return found(ner.recogniseEntities(line.split(" ")));
    }

    /**
     * fail throws an AssertionError, which is not a RuntimeException, so it escapes the catch and
     * the test fails when run returns normally.
     */
    static void assertFails(String error, Runnable run)
    {
        try {
            run.run();
            fail("expected " + error);
        } catch(RuntimeException exc) {
            assertTrue(exc.getMessage(), exc.getMessage().contains(error));
        }
    }

    @Test
    public void mainPrintsTheNumberOfEntitiesLoaded()
    {
        // main reports on System.err, so the stream is swapped for a buffer and restored in
        // finally even if main throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            NER.main(new String[]{"cities.tsv"});
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString(), out.toString().startsWith("4 Entities loaded in "));
        // A table that cannot be found makes main throw with Error 120 in the message.
        assertFails("Error 120", () -> NER.main(new String[]{"missing.tsv"}));
    }

    @Test
    public void loadsTsvFromTheClassPath()
    {
        // The first row becomes New York split on spaces, with the other columns kept as string
        // attributes.
        List<Entity> entities = new NER("city", "cities.tsv").getEntitiesToRecognise();
        assertEquals(4, entities.size());
        assertEquals(Arrays.asList("New", "York"), entities.get(0).getTokens());
        assertEquals("8", entities.get(0).get("pop"));
        assertEquals("US", entities.get(0).get("country"));
    }

    @Test
    public void loadsTsvFromAUrlAndRejectsMalformedFiles() throws Exception
    {
        // Bodies are looked up by request path: the first starts with a byte order mark and has a
        // tokens column, the second has a row shorter than its header, and the third is a csv
        // file.
        HashMap<String, String> files = new HashMap<>();
        files.put("/places.tsv", "\uFEFFname\ttokens\nBig Apple\tNew-York\n");
        files.put("/bad.tsv", "name\tpop\nParis\n");
        files.put("/places.csv", "name\nParis\n");
        // Port 0 lets the system pick a free port, read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try(OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Without an engine, the tokens column New-York splits with the hyphen as its own
            // token, and the name column stays the name attribute.
            Entity entity = new NER("place", base + "/places.tsv").getEntitiesToRecognise().get(0);
            assertEquals(Arrays.asList("New", "-", "York"), entity.getTokens());
            assertEquals("Big Apple", entity.get("name"));
            // With an engine the tokens come out as New-York whole, as the engine's whitespace
            // split would give.
            entity = new NER("place", base + "/places.tsv", new Engine()).getEntitiesToRecognise().get(0);
            assertEquals(Arrays.asList("New-York"), entity.getTokens());
            // The short row fails with Error 274 and the csv file with Error 260.
            assertFails("Error 274", () -> new NER("place", base + "/bad.tsv"));
            assertFails("Error 260", () -> new NER("place", base + "/places.csv"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void managesEntitiesSettingsAndLogInCode()
    {
        NER ner = ner(null);
        // Attributes are comma-separated key=value pairs; pop=8 becomes an Integer here, unlike
        // the string read from a tsv file.
        ner.addEntity("New York", "country=US,pop=8");
        List<Entity> copies = ner.getEntitiesToRecognise();
        assertEquals(Integer.valueOf(8), copies.get(0).get("pop"));
        assertEquals("US", copies.get(0).get("country"));
        // Entities returned by separate calls are equal, so the set holds one, and clearing tokens
        // on a returned entity leaves the NER still matching New York.
        assertEquals(1, new HashSet<>(Arrays.asList(copies.get(0), ner.getEntitiesToRecognise().get(0))).size());
        copies.get(0).getTokens().clear();
        assertEquals(1, ner.recogniseEntities(Arrays.asList("New", "York")).size());
        assertNotEquals(0, ner.getLog().size());
        // Reading the log empties it, so a second call right after returns nothing.
        assertEquals(0, ner.getLog().size());

        // updateEntities replaces the whole list, so New York no longer matches.
        ner.updateEntities(Arrays.asList(new Entity("Paris", new HashMap<String, Object>())));
        assertEquals(0, ner.recogniseEntities(Arrays.asList("New", "York")).size());
        ner.updateSettings(props("case sensitive", "true"));
        assertEquals("true", ner.getSetting().getProperty("case sensitive"));
        assertEquals(0, ner.recogniseEntities(Arrays.asList("paris")).size());
        assertEquals(1, ner.recogniseEntities(Arrays.asList("Paris")).size());
    }

    @Test
    public void wordMatchModes()
    {
        // In default mode every token must match in order: New York alone misses New York City,
        // and the full phrase at words 1 to 3 gives 1-4 at 100.
        String[] names = {"New York City"};
        assertEquals(Arrays.asList(), recognise(ner(null, names), "I love New York"));
        assertEquals(Arrays.asList("New York City 1-4 100"), recognise(ner(null, names), "I New York City"));
        // Tolerant mode accepts part of an entity: two of three tokens score 66, that is 200 / 3
        // cut to a whole number.
        assertEquals(Arrays.asList("New York City 2-4 66"),
                recognise(ner(props("word match", "tolerant"), names), "I love New York"));
        // Tolerant mode matches reversed words one at a time at 33 each, while free mode joins
        // York New into one 0-2 match at 66.
        assertEquals(Arrays.asList("New York City 0-1 33", "New York City 1-2 33"),
                recognise(ner(props("word match", "tolerant"), names), "York New"));
        assertEquals(Arrays.asList("New York City 0-2 66"),
                recognise(ner(props("word match", "free"), names), "York New"));
    }

    @Test
    public void caseSpellingAndDiacritics()
    {
        // Case is ignored by default; misspellings need a spelling threshold, and diacritics must
        // be removed before ü matches u.
        assertEquals(1, recognise(ner(null, "Paris"), "paris").size());
        assertEquals(0, recognise(ner(props("case sensitive", "true"), "Paris"), "paris").size());
        assertEquals(0, recognise(ner(null, "Paris"), "Pariss").size());
        assertEquals(1, recognise(ner(props("spelling threshold", "80"), "Paris"), "Pariss").size());
        assertEquals(0, recognise(ner(props("spelling threshold", "80"), "Paris"), "Pxxis").size());
        assertEquals(0, recognise(ner(props("spelling threshold", "80"), "New York"), " York").size());
        assertEquals(0, recognise(ner(props("spelling threshold", "50"), "1999"), "1998").size());
        assertEquals(0, recognise(ner(null, "Z\u00fcrich"), "Zurich").size());
        assertEquals(1, recognise(ner(props("remove diacritics", "true"), "Z\u00fcrich"), "Zurich").size());
    }

    @Test
    public void scoreThresholdAndOrderByScore()
    {
        Properties tolerant = props("word match", "tolerant");
        // Results are ordered by score, so Paris at 100 precedes the earlier New York City at 66;
        // a threshold of 70 then drops the 66.
        assertEquals(Arrays.asList("Paris 3-4 100", "New York City 0-2 66"),
                recognise(ner(tolerant, "New York City", "Paris"), "New York to Paris"));
        tolerant.setProperty("score threshold", "70");
        assertEquals(Arrays.asList("Paris 3-4 100"),
                recognise(ner(tolerant, "New York City", "Paris"), "New York to Paris"));
    }

    @Test
    public void entitiesOverOneRangeFormAChain()
    {
        // Two entities with the same tokens give one match over the range: number counts both,
        // next reaches the second added, and allMatches lists both.
        NER ner = ner(null);
        ner.addEntity("Paris", "country=FR");
        ner.addEntity("Paris", "country=US");
        List<Match> matches = ner.recogniseEntities(new String[]{"to", "Paris"});
        assertEquals(1, matches.size());
        assertEquals(2, matches.get(0).number());
        assertEquals("US", matches.get(0).next().getEntity().get("country"));
        assertEquals(2, matches.get(0).allMatches().size());
    }

    @Test
    public void stopwordsAndBlockwords()
    {
        NER ner = ner(props("word match", "tolerant"), "The Hague", "Paris");
        // In tolerant mode the alone matches The Hague at 50; as a stopword it no longer matches
        // alone, yet the Hague still scores 100.
        assertEquals(Arrays.asList("The Hague 2-3 50"), recognise(ner, "I saw the cat"));
        ner.setStopwords(Arrays.asList("The"));
        assertEquals(Arrays.asList(), recognise(ner, "I saw the cat"));
        assertEquals(Arrays.asList("The Hague 0-2 100"), recognise(ner, "the Hague"));
        // A blockword stops Paris matching even in a different case.
        ner.setBlockwords(Arrays.asList("Paris"));
        assertEquals(Arrays.asList(), recognise(ner, "to paris"));
    }

    @Test
    public void tokenIndexGivesTheSameMatches()
    {
        // Forty-one towns plus Paris make a list of 42 entities, for which the log is expected to
        // read entity #: 1.
        List<Entity> entities = new ArrayList<>();
        for(int i = 0; i <= 40; i++)
            entities.add(new Entity("Town " + i, new HashMap<String, Object>()));
        entities.add(new Entity("Paris", new HashMap<String, Object>()));
        NER ner = new NER("city", entities);
        assertEquals(1, ner.recogniseEntities(new String[]{"to", "Paris"}).size());
        assertTrue(ner.getLog().contains("entity #: 1\n"));
        // An entity added after construction is found too.
        ner.addEntity("Rome", "name=Rome");
        assertEquals(1, ner.recogniseEntities(new String[]{"to", "Rome"}).size());
        ner.updateSettings(props("spelling threshold", "80"));
        // Entities built with the Entity constructor have no name attribute, so found prints null;
        // Town 7 spans 1-3 and Pariss scores 100 at 4-5.
        List<String> line = Arrays.asList("from", "Town", "7", "to", "Pariss");
        List<String> indexed = found(ner.recogniseEntities(line));
        assertEquals(Arrays.asList("null 1-3 100", "null 4-5 100"), indexed);
        // A line with an empty word still yields the one Pariss match.
        assertEquals(1, ner.recogniseEntities(Arrays.asList("", "Pariss")).size());
        // Turning the index off must give the same rendered list.
        ner.useIndex(false);
        assertEquals(indexed, found(ner.recogniseEntities(line)));

        // An NER built on two entities and then given all of them by updateEntities logs the same
        // entity #: 1 line.
        NER updated = new NER("city", entities.subList(0, 2));
        updated.updateEntities(entities);
        updated.recogniseEntities(new String[]{"to", "Paris"});
        assertTrue(updated.getLog().contains("entity #: 1\n"));
    }
}
