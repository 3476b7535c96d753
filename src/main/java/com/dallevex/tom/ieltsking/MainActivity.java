/*
 * Builds the launcher list from the question database and starts VisualRecording for the tapped
 * row. onCreate queries parts 1, 2 and 3 in turn. It splits each entry into a display row and
 * fills the parallel lists parts and questions, so list position n means index n in all three. The
 * click listener reads both lists by that position to fill the "reqDataP" and "selectedData"
 * extras.
 */
package com.dallevex.tom.ieltsking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dallevex.tom.ieltsking.database.DataAdapter;

import java.util.ArrayList;

/**
 * The launcher: lists the questions of parts 1, 2 and 3, and opens VisualRecording for the
 * tapped one.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * Index-aligned with the adapter's rows: entry n of parts and of questions belongs to list row
     * n.
     */
    ArrayList<String> parts = new ArrayList<>();
    ArrayList<String> questions = new ArrayList<>();

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ArrayList<String> rows = new ArrayList<>();
        DataAdapter mDbHelper = new DataAdapter(this);
        mDbHelper.createDatabase();
        mDbHelper.open();
        for (String part : new String[] { "1", "2", "3" })
        {
            // Each entry is "topic;question".
            for (String entry : mDbHelper.getDataFromDB(part, false, null, false))
            {
                // A limit of 2 splits only at the first semicolon, so a question that contains ';'
                // stays whole. An entry with no ';' leaves no index 1 and throws.
                String topicQuestion[] = entry.split(";", 2);
                parts.add(part);
                questions.add(topicQuestion[1]);
                rows.add("Part." + part + "  " + topicQuestion[0] + "\n" + topicQuestion[1]);
            }
        }
        mDbHelper.close();
        ListView questionList = (ListView)findViewById(R.id.questionList);
        questionList.setAdapter(new ArrayAdapter<>(this, R.layout.row_textview, rows));
        questionList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent recordAct = new Intent(MainActivity.this, VisualRecording.class);
                recordAct.putExtra("reqDataP", parts.get(position));
                recordAct.putExtra("selectedData", questions.get(position));
                startActivity(recordAct);
            }
        });
    }
}
