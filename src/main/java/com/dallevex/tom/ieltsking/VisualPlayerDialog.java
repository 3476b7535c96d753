/*
 * Plays a raw recording from the IELTSKING folder on external storage and lets the user stop or
 * delete it. The three buttons and the PlayAudio task share the flag playing. Start launches a
 * task only while the flag is false. Stop and delete clear it, so the task's loop ends before its
 * next block. Delete also removes the file and returns the name list without it as the activity
 * result.
 */
package com.dallevex.tom.ieltsking;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Plays one recording of VisualRecording, or deletes it and hands the remaining names back as
 * "deletedRecordFile".
 */
public class VisualPlayerDialog extends AppCompatActivity
{
    File mPlayFile;
    SeekBar mPlaySeekBar;
    PlayAudio playTask;
    ArrayList<String> selectedRecordFileList;
    String selectedRecordFileName;
    /**
     * Sample rate in Hz for the AudioTrack. blockSize is the number of samples read per loop pass,
     * so the byte buffer holds twice that.
     */
    int frequency = 11025;
    int blockSize = 256;
    /**
     * Set by the start button and cleared by stop, delete and onPostExecute. The background loop
     * checks it before every block.
     */
    boolean playing = false;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visual_player_dialog);
        selectedRecordFileName = getIntent().getStringExtra("selectedRecordFileName");
        selectedRecordFileList = getIntent().getStringArrayListExtra("selectedRecordFileList");
        // The same folder that VisualRecording records into.
        mPlayFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/IELTSKING/" + selectedRecordFileName);
        ((TextView)findViewById(R.id.playFileName)).setText(selectedRecordFileName);
        mPlaySeekBar = (SeekBar)findViewById(R.id.playSeekBar);
        // Two bytes a sample.
        mPlaySeekBar.setMax((int)(mPlayFile.length() / 2));
        findViewById(R.id.playStartButton).setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                // A tap while playing is true starts nothing.
                if (!playing)
                {
                    playing = true;
                    playTask = new PlayAudio();
                    playTask.execute();
                }
            }
        });
        findViewById(R.id.playStopButton).setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                playing = false;
            }
        });
        findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                playing = false;
                mPlayFile.delete();
                // Removes only the first equal name. The caller receives the rest under
                // "deletedRecordFile".
                selectedRecordFileList.remove(selectedRecordFileName);
                Intent result = new Intent();
                result.putStringArrayListExtra("deletedRecordFile", selectedRecordFileList);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * Reads the raw PCM that VisualRecording writes (16-bit mono at 11025 Hz, each sample
     * big-endian) and writes it to an AudioTrack until the file ends or playing is cleared.
     */
    private class PlayAudio extends AsyncTask<Void, Integer, Void>
    {

        /**
         * The loop runs while playing is set and the previous pass filled a whole block. For a
         * 1536-byte file, three passes read 256 samples each, reaching 768. The fourth pass reads
         * 0, writes nothing, publishes 768 again and exits because count is no longer blockSize.
         */
        protected Void doInBackground(Void... params)
        {
            int bufferSize = AudioTrack.getMinBufferSize(frequency, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            byte buffer[] = new byte[blockSize * 2];
            int played = 0;
            int count = blockSize;
            try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(mPlayFile))))
            {
                audioTrack.play();
                while (playing && count == blockSize)
                {
                    // The check available() > 1 stops before readShort would reach the end, so a
                    // trailing odd byte is left unread.
                    for (count = 0; count < blockSize && dis.available() > 1; count++)
                    {
                        // AudioTrack takes each 16-bit sample little-endian.
                        short sample = dis.readShort();
                        // (byte)sample keeps the low 8 bits and sample >> 8 gives the high ones,
                        // so each pair lands low byte first.
                        buffer[2 * count] = (byte)sample;
                        buffer[2 * count + 1] = (byte)(sample >> 8);
                    }
                    audioTrack.write(buffer, 0, count * 2);
                    played += count;
                    publishProgress(played);
                }
                audioTrack.stop();
            }
            catch (Throwable t)
            {
                // Any failure, including a missing file, is only logged, so the release below
                // still runs.
                Log.e("AudioTrack", "Playback Failed");
            }
            audioTrack.release();
            return null;
        }

        protected void onProgressUpdate(Integer... progress)
        {
            mPlaySeekBar.setProgress(progress[0]);
        }

        protected void onPostExecute(Void result)
        {
            // Runs on the main thread after the task ends, so start works again.
            playing = false;
        }
    }
}
