/*
 * Loads a list of entities from a TSV resource or URL, from a list, or one at a time, optionally
 * indexes them by lower-cased token, and finds them in a line of words through
 * Matcher.findEntitiesInLine, using the stop and block word sets and the shared settings. An
 * engine object, reached only by reflection on public method names, supplies sentence words, used
 * word indices, sentence count and index, and tokenising, and it receives the annotations.
 * annotateEntities, annotateCompleteLine and annotateLine turn matches into annotations on the
 * engine, while recogniseEntities only returns matches. Messages collect in a log until getLog
 * hands them over.
 */
package ner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Named Entity Recognition using fuzzy look-up.
 *
 */
public class NER
{
    /**
     * Constructors that load more than this many entities switch on the token index, and
     * updateEntities does too; addEntity never checks it. For example, 41 entities enable the
     * index and 40 do not.
     */
    private static int ENTITY_INDEX_THRESHOLD = 40;

    private String annotationName;                      // label of annotations created by this NER

    private List<Entity> entities;                      // list of entities recognised

    private Properties settings;                        // modifies NER parameters

    private Set<String> stopwords = null;               // these words will not be considered on their own
    /**
     * Lower-cased copies of the stop and block sets. Matching picks these when the "case
     * sensitive" setting is "false", which is the default, and the original-case sets otherwise.
     */
    private Set<String> stopwordsLowercase = null;

    private Set<String> blockwords = null;              // entity matches containing these words are not considered
    private Set<String> blockwordsLowercase = null;

    private List<String> log;                           // recent log history

    /**
     * Maps each lower-cased entity token to the entities containing it. It is a snapshot built by
     * useIndex(true), so it must be rebuilt whenever the entity list changes; addEntity and
     * updateEntities do this while the index is on.
     */
    private Map<String, Set<Entity>> entityIndex = new HashMap<>();    // index for optimizing look-up

    /**
     * Set only by useIndex; entityLookup needs both this flag and a non-empty index before it
     * narrows the candidate list.
     */
    private boolean useEntityIndex = false;


    public static void main(String[] args)
    {
        long startTime = System.nanoTime();
        // Loads entities from the resource or URL named by the first argument and reports to
        // standard error how many were loaded and the elapsed milliseconds.
        NER ner = new NER("dummy", args[0]);
        System.err.println(ner.entities.size()+" Entities loaded in "+(System.nanoTime()-startTime)/1000000+"ms");
    }

    public NER(String annotation)
    {
        this(annotation, (Properties)null);
    }


    private NER(String annotation, Properties settings)
    {
        // passing NULL for settings creates default settings
        // passing custom settings overwrites default one
        log = new LinkedList<>();
        annotationName = annotation;
        entities = new ArrayList<Entity>();
        // Cloning means later changes to the caller's Properties object do not reach this
        // instance; a null argument gives empty settings, so every lookup falls back to its
        // default.
        if(settings == null)
            this.settings = new Properties();
        else
            this.settings = (Properties)settings.clone();
    }


    public NER(String annotation, List<Entity> toRecognise)
    {
        this(annotation, toRecognise, new Properties());
    }


    public NER(String annotation, List<Entity> entityList, Properties props)
    {
        this(annotation, props);
        // The list is copied, so the caller can change its own list afterwards; null gives an
        // empty list, for which the annotate and recognise methods return an empty result at once.
        entities = (entityList == null) ? new ArrayList<Entity>() : new ArrayList<Entity>(entityList);
        if(entities.size() > ENTITY_INDEX_THRESHOLD)    // activate entity index?
            useIndex(true);
    }


    public NER(String annotation, String filename)
    {
        this(annotation, filename, null, new Properties());
    }


    public NER(String annotation, String filename, Properties props)
    {
        this(annotation, filename, null, props);
    }


    public NER(String annotation, String filename, Object engine)
    {
        this(annotation, filename, engine, new Properties());
    }


    public NER(String annotation, String filename, Object engine, Properties props)
    {
        // loads entities from a URL or a class path resource
        // if engine is given, it is used to tokenise the entities
        this(annotation, props);
        try {
            URL url = null;
            // Any name beginning with "http", including "https", is parsed as a URL and anything
            // else is looked up on the class path; a resource that is not found yields null, which
            // makes loading fail with a RuntimeException.
            if(filename.startsWith("http"))
                url = new URL(filename);
            else
                url = getClass().getClassLoader().getResource(filename);
            entities = loadEntities(url, engine);
        } catch(Exception exc) {
            // Failures from loadEntities already arrive wrapped as "Error 265", so callers see
            // that message nested inside this one.
            throw new RuntimeException("Error 120: "+exc);
        }
        if(entities.size() > ENTITY_INDEX_THRESHOLD)
            useIndex(true);
    }


    public String getAnnotationLabel()
    {
        return annotationName;
    }


    public void setStopwords(List<String> stopwords)
    {
        // Both sets are replaced, not merged; in the lower-case set "The" and "the" collapse into
        // one entry.
        this.stopwords = new HashSet<>();
        this.stopwords.addAll(stopwords);
        stopwordsLowercase = new HashSet<>();
        Iterator<String> it = this.stopwords.iterator();
        while(it.hasNext())
            stopwordsLowercase.add(it.next().toLowerCase());
    }


    public List<String> getStopwords()
    {
        // A new list is built on each call, in the HashSet's iteration order rather than the order
        // given to setStopwords.
        return new ArrayList<>(stopwords);
    }


    public void setBlockwords(List<String> blockwords)
    {
        this.blockwords = new HashSet<>();
        this.blockwords.addAll(blockwords);
        blockwordsLowercase = new HashSet<>();
        Iterator<String> it = this.blockwords.iterator();
        while(it.hasNext())
            blockwordsLowercase.add(it.next().toLowerCase());
    }


    public List<String> getBlockwords()
    {
        return new ArrayList<>(blockwords);
    }


    public List<String> getLog()
    {
        // Ownership of the current list passes to the caller and a fresh list starts, so each call
        // returns only what was logged since the previous call.
        List<String> retval = log;
        log = new LinkedList<>();
        return retval;
    }


    private void log(String text)
    {
        // Clearing the whole list once it holds more than 500 entries caps it at 501; older
        // entries are dropped all at once, not one by one.
        if(log.size() > 500)
            log.clear();
        log.add(text+"\n");
    }


    public void addEntity(String tokens, String vars)
    {
        addEntity(tokens, vars, null);
    }


    public void addEntity(String tokens, String vars, Object engine)
    {
        // "var1=value1, var2=value2"
        Map<String,Object> varsAsMap = parseVars(vars);
        // Without an engine the local tokenise rules split the text; with one, the engine's
        // divideIntoWords decides the tokens.
        List<String> tokenisedTokens = Arrays.asList(tokenise(tokens, engine));
        Entity entity = new Entity(tokenisedTokens, varsAsMap);
        entities.add(entity);
        // The whole index is rebuilt from all entities so the new tokens become reachable; a list
        // that grows past the threshold this way does not switch the index on.
        if(useEntityIndex)
            useIndex(true);
    }


    private Map<String,Object> parseVars(String vars)
    {
        // "var1=value1, var2=value2"
        Map<String,Object> retval = new HashMap<>();
        // Pieces are split on commas only, and neither keys nor values are trimmed, so "a=1, b=x"
        // gives the keys "a" and " b". Example: "size=12,colour=red" yields size → Integer 12 and
        // colour → "red".
        StringTokenizer st = new StringTokenizer(vars, ",");
        while(st.hasMoreTokens())
        {
            // The -1 limit keeps an empty value, so "tag=" gives ["tag", ""] and stores the empty
            // string. Every piece needs an "=", since pair[1] is read unconditionally; in "a=b=c"
            // the part "c" is dropped.
            String[] pair = st.nextToken().split("=", -1);
            // An all-digit value too large for an int, such as "99999999999", passes isNumber but
            // makes the Integer constructor throw NumberFormatException.
            if(isNumber(pair[1]))
                retval.put(pair[0], new Integer(pair[1]));
            else
                retval.put(pair[0], pair[1]);
        }
        return retval;
    }


    private boolean isNumber(String numberOrNot)
    {
        // checks if a variable value is a number or not
        boolean number = numberOrNot.length() > 0;
        int i = 0;
        while(number && i < numberOrNot.length())
        {
            number = Character.isDigit(numberOrNot.charAt(i));
            i++;
        }
        return number;
    }


    private List<Entity> loadEntities(URL url, Object engine)
    {
        // reads the lines of a TSV file and turns them into entities

        List<Entity> retval = null;

        try {
            log("opening URL "+url);

            // All lines are read before the file type is checked; only a URL whose getFile() ends
            // in ".tsv" is accepted, and getFile() includes any query string, so "list.tsv?v=2" is
            // rejected.
            List<String> lines = new LinkedList<>();
            // read file content
            try(BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()))) {
            String inputLine;
            // strip a leading character that is neither alphanumeric nor whitespace; skip empty lines
            while ((inputLine = br.readLine()) != null) {
                // Empty lines are skipped, and only the first character is inspected, so "#name"
                // becomes "name" but "##x" becomes "#x".
                if (inputLine.length() > 0) {
                    char x = inputLine.charAt(0);
                    if (Character.isLetterOrDigit(x) || Character.isWhitespace(x))
                        lines.add(inputLine);
                    else
                        lines.add(inputLine.substring(1));
                }
            }
            }
            // ensure you handle the right file formats
            if(url.getFile().endsWith(".tsv"))
                retval = handleTSV(lines, engine);
            else
                throw new RuntimeException("Error 260: unsupported file format");

            log("loaded "+retval.size()+" entities");

            return retval;

        } catch(Exception exc) {
            // Every failure, including the unsupported-format exception, is rewrapped here with
            // its message inside "Error 265".
            throw new RuntimeException("Error 265: "+exc);
        }
    }


    private List<Entity> handleTSV(List<String> lines, Object engine)
    {
        // the first line is the header; the 'tokens' field, else the 'name' field,
        // else the first field gives the tokens of an entity
        List<Entity> retval = new LinkedList<>();
        // The header line is removed from the list passed in, and an empty file makes remove(0)
        // throw; header names are not trimmed, while data fields are.
        String headerLine = lines.remove(0);
        String[] header = headerLine.split("\t");
        for(int i = 0; i < header.length; i++)
            log("> "+i+". HEADER: "+header[i]);
        Iterator<String> it = lines.iterator();
        while(it.hasNext())
        {
            String line = it.next();
            // split drops trailing empty strings, so a row ending in an empty field comes up
            // short. With header "name\tcode", the row "Paris\t" gives one field against two
            // headers and triggers the error below.
            String[] fields = line.split("\t");
            for(int i = 0; i < fields.length; i++)
                fields[i] = fields[i].trim();
            if(fields.length != header.length)          // ensure structures are the same for all entities
                throw new RuntimeException("Error 274: wrong number of fields in line '"+line+"'");
            // tokenise the entity name
            Map<String,Object> vars = new TreeMap<>();
            List<String> tokens = null;
            for(int i = 0; i < header.length; i++)
            {
                if("tokens".equals(header[i]))          // tokens keyword --> tokenise field
                    tokens = Arrays.asList(tokenise(fields[i], engine));
                // Every column, including the tokens column, is kept as a String variable, ordered
                // by header name in the TreeMap; if two columns are called "tokens", the later one
                // supplies the tokens.
                vars.put(header[i], fields[i]);
            }
            if(tokens == null)
            {
                // if there is no tokens field, tokenise the name field or else the first field
                String tmp = vars.containsKey("name") ? (String)vars.get("name") : fields[0];
                tokens = Arrays.asList(tokenise(tmp, engine));
            }
            retval.add(new Entity(tokens, vars));
        }
        return retval;
    }


    public void updateSettings(Properties newSettings)
    {
        // All settings are replaced rather than merged, and the clone keeps the caller's later
        // edits out; the index needs no rebuild because buildEntityIndex does not read settings.
        settings = (Properties)newSettings.clone();
    }


    public void updateEntities(List<Entity> newEntities)
    {
        entities = new ArrayList<Entity>(newEntities);
        // The index is rebuilt if it was on or if the new list exceeds the threshold; it is never
        // switched off here, even for a short list.
        if(useEntityIndex || entities.size() > ENTITY_INDEX_THRESHOLD)
            useIndex(true);
    }


    public Properties getSetting()
    {
        // The live object is returned, so changes made through it take effect on the next matching
        // call.
        return settings;
    }


    public List<Entity> getEntitiesToRecognise()
    {
        List<Entity> retval = new ArrayList<Entity>(entities.size());
        // Each entity is cloned, so callers cannot alter the matched entities through the returned
        // list.
        for(Entity e : entities)
            retval.add(e.clone());
        return retval;
    }


    public List<String> getCurrentInput(Object engine)
    {
        return getUnconsumedWords(engine);
    }


    public List<Match> annotateEntities(Object engine)
    {
        // Unlike annotateCompleteLine, this matches against the masked list from
        // getUnconsumedWords.
        return annotateLine(getUnconsumedWords(engine), engine);
    }


    public List<Match> annotateCompleteLine(Object engine)
    {
        // uses all words of the sentence, including consumed ones
        return annotateLine(Arrays.asList(getUserInputWords(engine)), engine);
    }


    public List<Match> annotateLine(List<String> line, Object engine)
    {
        // With no entities nothing is matched and no annotations are created.
        if(this.entities.size() == 0)
            return new LinkedList<Match>();


        String caseSensitive = settings.getProperty("case sensitive", "false");
        // Any value other than "false", including "FALSE", selects the original-case sets; each
        // set stays null until its setter has been called.
        Set<String> stop    = "false".equals(caseSensitive) ? stopwordsLowercase : stopwords;
        Set<String> block   = "false".equals(caseSensitive) ? blockwordsLowercase : blockwords;

        // With the index on, only entities sharing a token with the line, or under fuzzy matching
        // a first letter, are offered to the matcher.
        List<Entity> entitiesToFind = useEntityIndex ? entityLookup(line) : this.entities;

        List<Match> matches = Matcher.findEntitiesInLine(entitiesToFind, line, stop, block, settings);

        log("found "+matches.size()+" entities");

        // The setting is compared as text, and an absent setting also counts as "100", so only the
        // exact string "100" takes this branch; here the found matches double as the exact
        // matches.
        if("100".equals(settings.getProperty("spelling threshold", "100")))
            createAnnotations(matches, matches, engine);
        else
        {
            // look for exact matches among the matched entities
            String tmp = settings.getProperty("spelling threshold", "100");
            List<Entity> entities = new LinkedList<>();
            for(Match m : matches)
                entities.add(m.getEntity());
            // The shared settings object is switched to "100" so the second pass over only the
            // fuzzy-matched entities keeps the exact ones; the previous value is restored
            // afterwards.
            settings.setProperty("spelling threshold", "100");
            List<Match> exactMatches = Matcher.findEntitiesInLine(entities, line, stop, block, settings);
            createAnnotations(matches, exactMatches, engine);
            settings.setProperty("spelling threshold", tmp);
        }

        return matches;
    }


    private List<Entity> entityLookup(List<String> line)
    {
        // returns optimized list of entities HAVING SOME COMMON WORD WITH DIALOGUE
        // if not optimization possible, returns the tool's entities instead

        if(!entityIndex.isEmpty() && useEntityIndex)
        {
            Set<Entity> potentials = new HashSet<Entity>(entities.size());
            Set<String> words = new HashSet<String>(line.size());
            words.addAll(line);
            String spellingTolerance = settings.getProperty("spelling threshold", "100");
            // Exact mode gathers, for each distinct line word lower-cased, the entities indexed
            // under it; the line "to New York" collects entities containing "to", "new" or "york".
            if(spellingTolerance.equals("100"))
            {
                // no spelling tolerance --> entity words are same as entities with same words
                for(String w : words)
                {
                    Set<Entity> hits = entityIndex.get(w.toLowerCase());
                    if(hits != null)
                        potentials.addAll(hits);
                }
            }
            else
            {
                // spelling tolerance -> only match words starting with same CHARACTER (a, b, c...)
                for(String w : words)
                {
                    for(String e : entityIndex.keySet())
                    {
                        // Fuzzy mode keeps every index key whose first character starts the
                        // lower-cased word, so "Berlin" pulls in all entities with any token
                        // starting with "b"; this scans all keys for each word.
                        if(w.toLowerCase().startsWith(e.substring(0, 1)))
                        {
                            Set<Entity> hits = entityIndex.get(e);
                            if(hits != null)
                                potentials.addAll(hits);
                        }
                    }
                }
            }
            // The candidates come from a HashSet, so their order does not follow the original
            // entity list.
            List<Entity> retval = new ArrayList<Entity>(potentials.size());
            retval.addAll(potentials);
            return retval;
        }
        else
            return entities;
    }


    public void useIndex(boolean useIndex)
    {
        // useIndex(true) always rebuilds from the current entities; useIndex(false) drops the
        // index, after which every lookup uses the full list.
        if(useIndex)
            entityIndex = buildEntityIndex(entities);
        else
            entityIndex = new HashMap<String, Set<Entity>>();
        useEntityIndex = useIndex;
    }


    private Map<String, Set<Entity>> buildEntityIndex(List<Entity> entities)
    {
        Map<String, Set<Entity>> retval = new HashMap<>();
        if(entities != null)
        {
            for (Entity e : entities)
            {
                for (String t : e.getTokens())
                {
                    // Keys are lower-cased to agree with entityLookup, which lower-cases line
                    // words; an entity sits once under each distinct key even if a token repeats.
                    String tl = t.toLowerCase();
                    if (!retval.containsKey(tl))
                        retval.put(tl, new HashSet<Entity>());
                    retval.get(tl).add(e);
                }
            }
        }
        return retval; // the map is empty if no entities exist
    }


    public List<Match> recogniseEntities(List<String> line)
    {
        if(this.entities.size() == 0)
            return new LinkedList<Match>();

        log("processing: "+line);

        // Unlike annotateLine, this always calls entityLookup, which itself returns the full list
        // when the index is off; no annotations are created.
        List<Entity> entities = entityLookup(line);

        String caseSensitive = settings.getProperty("case sensitive", "false");
        Set<String> stop    = "false".equals(caseSensitive) ? stopwordsLowercase : stopwords;
        Set<String> block   = "false".equals(caseSensitive) ? blockwordsLowercase : blockwords;

        log("entity #: "+entities.size());

        List<Match> matches = Matcher.findEntitiesInLine(entities, line, stop, block, settings);

        log("found " + matches.size() + " entities");

        return matches;
    }


    public List<Match> recogniseEntities(String[] words)
    {
        return recogniseEntities(Arrays.asList(words));
    }


    private List<String> getUnconsumedWords(Object engine)
    {
        // copies the user input and replaces consumed words with *
        // consumed words are only considered if there is a single sentence
        List<String> retval = new LinkedList<>();
        // Used indices are honoured only when the engine reports exactly one sentence; otherwise
        // the empty set leaves every word unmasked.
        Set usedWords = (getSentenceCount(engine) == 1) ? getUsedWordIndices(engine) : new HashSet();
        if(usedWords == null)
            throw new RuntimeException("Error 234: Cannot get used word indices");
        String[] input = getUserInputWords(engine);
        if(input == null)
            throw new RuntimeException("Error 238: Cannot get user input words");
        for(int i = 0; i < input.length; i++)
        {
            // Example: words ["book", "a", "table"] with used indices {0} give ["*", "a",
            // "table"]; the check boxes i as an Integer, so the engine's set must hold Integer
            // values.
            if(usedWords.contains(new Integer(i)))
                retval.add("*");
            else
                retval.add(input[i]);
        }
        return retval;
    }


    private void createAnnotations(List<Match> matches, List<Match> exactMatches, Object engine)
    {
        for(Match m : matches)
        {
            // get sets of matches
            List<Match> setOfMatches = new ArrayList<Match>(m.number());
            // Each top-level match heads a chain linked through next(); the whole chain becomes
            // one annotation, with its head as bestMatch.
            while(m != null)
            {
                setOfMatches.add(m);
                m = m.next();
            }
            // for each set of matches, prepare data to be saved in the annotation
            Map<String, Object> variables = new HashMap<String,Object>();
            variables.put("bestMatch", setOfMatches.get(0));
            variables.put("allMatches", setOfMatches);
            // The first exact match is attached to every annotation created in this call,
            // whichever match it belongs to.
            if(exactMatches.size() > 0)
                variables.put("exactMatch", exactMatches.get(0));
            int sentenceIndex = getSentenceIndex(engine);
            Set<Integer> indices = new HashSet<Integer>();
            // Word indices run from the best match's getStart() up to but excluding getEnd(), so
            // start 2 and end 4 give {2, 3}.
            for(int i = setOfMatches.get(0).getStart(); i < setOfMatches.get(0).getEnd(); i++)
                indices.add(new Integer(i));

            // create annotation
            Object annotation = createInputAnnotation(annotationName, sentenceIndex, indices, variables, engine);
            addAnnotation(annotation, engine);
            log("Added Annotation: "+annotation);
        }
    }


    private int getSentenceIndex(Object engine)
    {
        int retval = 0;
        Class c = engine.getClass();
        try {
            Method method = c.getMethod("getSentenceIndex");
            // The engine's value is decremented, so 3 becomes 2; any failure, such as the method
            // being absent, is printed to standard error and yields 1 instead of stopping the
            // annotation.
            retval = (Integer)method.invoke(engine);
            retval--;
        } catch(Exception exc) {
            System.err.println("Error 287: "+exc);
            retval = 1;
        }
        return retval;
    }


    private String[] getUserInputWords(Object engine)
    {
        String[] retval = null;
        Class c = engine.getClass();
        try {
            // As with the other engine calls, a public method is found by name at runtime, so the
            // engine needs no shared interface, but a missing method shows up only here as a
            // RuntimeException.
            Method method = c.getMethod("getSentenceWords");
            retval = (String[])method.invoke(engine);
        } catch(Exception exc) {
            throw new RuntimeException("Error 303: "+exc);
        }
        return retval;
    }


    private SortedSet getUsedWordIndices(Object engine)
    {
        SortedSet retval = null;
        Class c = engine.getClass();
        try {
            Method method = c.getMethod("getUsedWordIndices");
            retval = (SortedSet)method.invoke(engine);
        } catch(Exception exc) {
            throw new RuntimeException("Error 320: "+exc);
        }
        return retval;
    }


    private Object createInputAnnotation(String name, int sentenceIndex, Set<Integer> wordIndices,
                                         Map<String,Object> variables, Object engine)
    {
        // The engine must declare createInputAnnotation with exactly these parameter types, with a
        // primitive int second; a method taking Integer there would not be found.
        Class[] types = {String.class, Integer.TYPE, Set.class, Map.class};
        Method method = null;
        try {
            method = engine.getClass().getMethod("createInputAnnotation", types);
        } catch (NoSuchMethodException exc) {
            throw new RuntimeException("Error 341: " + exc);
        }
        Object retval = null;
        if(method != null)
        {
            try {
                retval = method.invoke(engine, name, sentenceIndex, wordIndices, variables);
            } catch(IllegalAccessException exc) {
                throw new RuntimeException("Error 349: "+exc);
            } catch(InvocationTargetException exc) {
                // When the engine method itself throws, the message lists the arguments so the
                // failing call can be traced.
                throw new RuntimeException("Error 351: "+"("+name+", "+sentenceIndex+", "+wordIndices+", "+variables+") -> "+exc.getMessage());
            }
        }
        return retval;
    }


    private void addAnnotation(Object annotation, Object engine)
    {
        try {
            Method getInputAnnotations = engine.getClass().getMethod("getInputAnnotations");
            Object annColl = getInputAnnotations.invoke(engine);
            // getMethod needs exact parameter types, so the object from getInputAnnotations must
            // have a public add whose parameter is exactly the annotation's runtime class; an
            // add(Object) alone, as in java.util.List, is not found and raises Error 368.
            Method add =  annColl.getClass().getMethod("add", annotation.getClass());
            add.invoke(annColl, annotation);
        } catch(NoSuchMethodException exc) {
            throw new RuntimeException("Error 368: "+exc);
        } catch(IllegalAccessException exc) {
            throw new RuntimeException("Error 370: "+exc);
        } catch(InvocationTargetException exc) {
            throw new RuntimeException("Error 372: "+exc);
        }
    }


    private int getSentenceCount(Object engine)
    {
        int retval = 0;
        Class c = engine.getClass();
        try {
            Method method = c.getMethod("getSentenceCount");
            // The result is cast to Integer, so the engine method must return an int or Integer.
            retval = (Integer)method.invoke(engine);
        } catch(Exception exc) {
            throw new RuntimeException("Error 387: "+exc);
        }
        return retval;
    }


    private String[] tokenise(String text, Object engine)
    {
        // if engine is NULL, split the text here
        // otherwise use its tokenising engine
        if(engine == null)
        {
            // Passing true returns each delimiter as a token; spaces are then dropped, but '-',
            // ':', ',', '.' and the apostrophe remain. Example: "rock'n-roll, live" gives ["rock",
            // "'", "n", "-", "roll", ",", "live"]; tabs are not delimiters and stay inside tokens.
            StringTokenizer st = new StringTokenizer(text, "-:,.' ", true);
            List<String> list = new ArrayList<String>();
            while(st.hasMoreTokens())
            {
                String tmp = st.nextToken();
                if(!" ".equals(tmp))
                    list.add(tmp);
            }
            return list.toArray(new String[0]);
        }
        // otherwise use "engine" inner tokenising function
        String[] retval = null;
        Class[] types = new Class[]{String.class};
        Class c = engine.getClass();
        try {
            Method method = c.getMethod("divideIntoWords", types);
            retval = (String[])method.invoke(engine, text);
        } catch(Exception exc) {
            throw new RuntimeException("Error 412: "+exc);
        }
        return retval;
    }
}
