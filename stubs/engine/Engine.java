/*
 * A plain stand-in for the host dialogue engine that loads the NER library. It is not the
 * engine: it holds the user's input as sentences and keeps the annotations that NER creates,
 * with only the members that NER reaches by reflection, and a main that plays the host's part.
 */
package engine;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import ner.NER;

public class Engine
{
    private final String[] sentences;
    private final SortedSet<Integer> usedWordIndices = new TreeSet<>();
    private final Annotations inputAnnotations = new Annotations();

    /** The user's input as one or more sentences; the first is the current one. */
    public Engine(String... sentences)
    {
        this.sentences = sentences;
    }

    public String[] divideIntoWords(String text)
    {
        return text.trim().split("\\s+");
    }

    public String[] getSentenceWords()
    {
        return divideIntoWords(sentences[0]);
    }

    public int getSentenceCount()
    {
        return sentences.length;
    }

    /** 1-based index of the current sentence. */
    public int getSentenceIndex()
    {
        return 1;
    }

    /** The engine's own set: words added here count as consumed. */
    public SortedSet<Integer> getUsedWordIndices()
    {
        return usedWordIndices;
    }

    public Annotation createInputAnnotation(String name, int sentenceIndex, Set wordIndices, Map variables)
    {
        return new Annotation(name, sentenceIndex, wordIndices, variables);
    }

    public Annotations getInputAnnotations()
    {
        return inputAnnotations;
    }

    public static class Annotation
    {
        public final String name;
        public final int sentenceIndex;
        public final Set wordIndices;
        public final Map variables;

        Annotation(String name, int sentenceIndex, Set wordIndices, Map variables)
        {
            this.name = name;
            this.sentenceIndex = sentenceIndex;
            this.wordIndices = wordIndices;
            this.variables = variables;
        }

        public String toString()
        {
            return name + " sentence " + sentenceIndex + " words " + new TreeSet<Object>(wordIndices) + " " + variables;
        }
    }

    /** NER looks up add by the annotation's exact class. */
    public static class Annotations extends ArrayList<Annotation>
    {
        public boolean add(Annotation annotation)
        {
            return super.add(annotation);
        }
    }

    /** Usage: engine.Engine FILE.tsv SENTENCE */
    public static void main(String[] args)
    {
        Engine engine = new Engine(args[1]);
        new NER("entity", args[0], engine).annotateEntities(engine);
        for(Annotation annotation : engine.getInputAnnotations())
            System.out.println(annotation);
    }
}
