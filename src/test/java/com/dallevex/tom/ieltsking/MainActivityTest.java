/*
 * Runs the launcher under Robolectric against the shipped database and checks both ends of a tap.
 * The list must hold seven rows, the last being part 3's second entry. Tapping row 0 must send
 * part "1" to VisualRecording, whose title and card then show that question. The println calls
 * only echo both screens to the test output.
 */
package com.dallevex.tom.ieltsking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app at its launcher, taps the first question and prints what both screens show. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void launcherListsEveryPartAndOpensTheTappedQuestion()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView questionList = (ListView)main.findViewById(R.id.questionList);
        System.out.println("Launcher:");
        for (int i = 0; i < questionList.getCount(); i++)
        {
            System.out.println("  " + questionList.getItemAtPosition(i).toString().replace("\n", "  |  "));
        }
        // Seven is every entry of parts 1 to 3. DataAdapterTest finds three in part 1 and two in
        // part 3, which leaves two for part 2.
        assertEquals(7, questionList.getCount());
        assertEquals("Part.3  Learning\nIs it harder for adults to learn new skills than for children?", questionList.getItemAtPosition(6));

        shadowOf(questionList).performItemClick(0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("1", next.getStringExtra("reqDataP"));
        VisualRecording recording = Robolectric.buildActivity(VisualRecording.class, next).setup().get();
        String card = ((TextView)recording.findViewById(R.id.part2Card)).getText().toString();
        System.out.println("Question screen: " + recording.getSupportActionBar().getTitle() + "\n  " + card);
        assertEquals("Part.1  Record", recording.getSupportActionBar().getTitle());
        assertEquals("Do you live in a house or a flat?", card);
    }
}
