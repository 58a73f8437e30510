/*
 * Checks that NER turns entity matches into engine input annotations. Each test builds an NER over
 * cities.tsv and an Engine holding sentences, and may mark word indices as used. It then runs one
 * annotation entry point and reads the engine's annotation list back through the annotations
 * helper. The helper flattens each annotation into its name, sentence index, sorted word indices,
 * best match's entity name and number of matches, so a whole list compares in one assertion.
 */
package ner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

import engine.Engine;

public class AnnotateTest
{
    /**
     * Reads the bestMatch and allMatches variables that NER stores in each annotation; an
     * annotation without bestMatch would throw a NullPointerException at getEntity.
     */
    static List<String> annotations(Engine engine)
    {
        List<String> retval = new ArrayList<>();
        for(Engine.Annotation a : engine.getInputAnnotations())
        {
            Match best = (Match)a.variables.get("bestMatch");
            // The TreeSet sorts the word indices so the string does not depend on the set's
            // iteration order; New York gives [0, 1].
            retval.add(a.name + " " + a.sentenceIndex + " " + new TreeSet<Object>(a.wordIndices) + " "
                    + best.getEntity().get("name") + " " + ((List)a.variables.get("allMatches")).size());
        }
        return retval;
    }

    @Test
    public void annotatesTheUnconsumedWordsOfTheSentence()
    {
        NER ner = new NER("city", "cities.tsv");
        Engine engine = new Engine("New York to Paris via Los Angeles");
        // Index 6 is Angeles; once it is marked used, getCurrentInput shows it as an asterisk, so
        // Los Angeles cannot match and only New York and Paris are annotated.
        engine.getUsedWordIndices().add(6);
        assertEquals(Arrays.asList("New", "York", "to", "Paris", "via", "Los", "*"), ner.getCurrentInput(engine));
        assertEquals(2, ner.annotateEntities(engine).size());
        assertEquals(Arrays.asList("city 0 [0, 1] New York 1", "city 0 [3] Paris 1"), annotations(engine));
    }

    @Test
    public void annotatesTheCompleteLineOrEverySentenceWord()
    {
        NER ner = new NER("city", "cities.tsv");
        Engine engine = new Engine("Paris via Los Angeles");
        engine.getUsedWordIndices().add(3);
        // annotateCompleteLine still annotates Los Angeles at words 2 and 3 although word 3 is
        // marked used.
        ner.annotateCompleteLine(engine);
        assertEquals(Arrays.asList("city 0 [0] Paris 1", "city 0 [2, 3] Los Angeles 1"), annotations(engine));

        // With two sentences and word 3 used, annotateEntities is expected to yield two
        // annotations.
        engine = new Engine("Paris via Los Angeles", "Then home");
        engine.getUsedWordIndices().add(3);
        ner.annotateEntities(engine);
        assertEquals(2, engine.getInputAnnotations().size());
    }

    @Test
    public void exactMatchComesFromAnExactPass()
    {
        // A spelling threshold of 80 lets Pariss match Paris, while exactMatch, checked below,
        // comes from a separate exact pass.
        NER ner = new NER("city", "cities.tsv", NERTest.props("spelling threshold", "80"));
        Engine engine = new Engine("Pariss and New York");
        ner.annotateEntities(engine);
        assertEquals(Arrays.asList("city 0 [0] Paris 1", "city 0 [2, 3] New York 1"), annotations(engine));
        // Both annotations, including the misspelled Paris one, are expected to carry New York as
        // exactMatch, the only exact match in the line.
        for(Engine.Annotation a : engine.getInputAnnotations())
            assertEquals("New York", ((Match)a.variables.get("exactMatch")).getEntity().get("name"));
        assertEquals("80", ner.getSetting().getProperty("spelling threshold"));

        // With only the misspelled word there is no exact match, so exactMatch stays null although
        // a fuzzy annotation exists.
        engine = new Engine("Pariss");
        ner.annotateLine(Arrays.asList("Pariss"), engine);
        assertNull(engine.getInputAnnotations().get(0).variables.get("exactMatch"));
    }
}
