/*
 * Checks DataAdapter against the shipped questions database. It tests the rows getDataFromDB
 * returns for each flag combination, that a second call on one adapter returns only its own rows,
 * and that stored file names persist and clear. query and update open a fresh adapter per call, as
 * the app does, so each check also runs createDatabase and close.
 */
package com.dallevex.tom.ieltsking.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DataAdapterTest
{
    private static final String PLACE = "Describe a place you visited that you would like to see again.";

    /** One getDataFromDB call, as the app makes it: a new DataAdapter, created and opened. */
    public static ArrayList<String> query(String part, boolean isDetail, String question, boolean isFile)
    {
        DataAdapter adapter = new DataAdapter(RuntimeEnvironment.getApplication());
        adapter.createDatabase();
        adapter.open();
        ArrayList<String> rows = adapter.getDataFromDB(part, isDetail, question, isFile);
        adapter.close();
        return rows;
    }

    private static void update(String question, String fileNames)
    {
        DataAdapter adapter = new DataAdapter(RuntimeEnvironment.getApplication());
        adapter.createDatabase();
        adapter.open();
        adapter.updateDataIntoDB(question, fileNames);
        adapter.close();
    }

    @Test
    public void shippedDatabaseGivesTopicsQuestionsAndPartTwoDetails()
    {
        // Part-only rows come back as "topic;question" in database order. The details come back as
        // one row with the newlines inside it.
        assertEquals(Arrays.asList("Travel;Why do people travel less than they say they want to?",
                "Learning;Is it harder for adults to learn new skills than for children?"), query("3", false, null, false));
        assertEquals(Collections.singletonList("You should say:\nwhere it is\nwhen you went there\nwhat you did there\n"
                + "and explain why you would like to go back."), query("2", true, PLACE, false));
        // Outside part 2 the detail flag falls through to the part-only query.
        assertEquals(3, query("1", true, null, false).size());
    }

    @Test
    public void eachCallOnOneAdapterGivesOnlyItsOwnRows()
    {
        DataAdapter adapter = new DataAdapter(RuntimeEnvironment.getApplication());
        adapter.createDatabase();
        adapter.open();
        ArrayList<String> partThree = adapter.getDataFromDB("3", false, null, false);
        ArrayList<String> details = adapter.getDataFromDB("2", true, PLACE, false);
        adapter.close();
        // Two rows and then one show that the second call did not add to the first call's list.
        assertEquals(2, partThree.size());
        assertEquals(1, details.size());
    }

    @Test
    public void fileNamesAreStoredKeptOnReopenAndClearedWithNull()
    {
        // A question with no stored names gives an empty list, not an empty row.
        assertEquals(Collections.emptyList(), query("2", false, PLACE, true));
        update(PLACE, "a.pcm&b.pcm&");
        // createDatabase copies the shipped database only once, so the stored names stay.
        assertEquals(Collections.singletonList("a.pcm&b.pcm&"), query("2", false, PLACE, true));
        // Storing the string "null" clears the names, so the next file query returns nothing
        // again.
        update(PLACE, "null");
        assertEquals(Collections.emptyList(), query("2", false, PLACE, true));
    }
}
