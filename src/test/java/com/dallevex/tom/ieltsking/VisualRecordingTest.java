/*
 * Drives VisualRecording and VisualPlayerDialog under Robolectric with a scripted microphone. The
 * tests cover set-up per part, the no-network dialog, the recorded file, spectrum and timer,
 * failures, playback, deletion and shutdown. startRecording installs a ShadowAudioRecord source
 * that copies BLOCK into each read, counts reads in blocksRead and throws once the count reaches
 * blocksBeforeFailure. stopRecording steps the main looper until three blocks are read, then turns
 * the toggle off and waits for the record task. Stored names are read back through
 * DataAdapterTest.query.
 */
package com.dallevex.tom.ieltsking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dallevex.tom.ieltsking.database.DataAdapterTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VisualRecordingTest
{
    /**
     * The shipped database has part 2 details for PLACE, which the title test expects after the
     * question on the card.
     */
    private static final String PLACE = "Describe a place you visited that you would like to see again.";
    private static final String WORK = "What do you like most about your job?";

    /** One 256-sample block: a cosine of 8 cycles, so FFTPACK's r8 (index 15) is 64 and the rest 0. */
    private static final short[] BLOCK = new short[256];

    /**
     * Each value is round(16384 × cos(2π × 8 × i / 256)). For i = 0 that gives 16384, for i = 8 (a
     * quarter cycle) 0, and for i = 16 it gives -16384. The block holds exactly 8 periods, so
     * repeated blocks join without a jump.
     */
    static
    {
        for (int i = 0; i < BLOCK.length; i++)
        {
            BLOCK[i] = (short)Math.round(16384 * Math.cos(2 * Math.PI * 8 * i / 256));
        }
    }

    /**
     * Incremented on the thread that reads the microphone and read by the test thread.
     */
    private final AtomicInteger blocksRead = new AtomicInteger();

    /** The microphone fails on the read after this many blocks. */
    private int blocksBeforeFailure = Integer.MAX_VALUE;

    @After
    public void clearAudioSource()
    {
        // The source is static, so without this the next test's AudioRecord would keep reading
        // this test's source.
        ShadowAudioRecord.clearSource();
    }

    /**
     * setup() runs create, start, resume and visible, so the activity's views and network check
     * are ready. Tests that drive the lifecycle later keep the controller.
     */
    private static ActivityController<VisualRecording> open(String part, String question)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VisualRecording.class);
        intent.putExtra("reqDataP", part);
        intent.putExtra("selectedData", question);
        return Robolectric.buildActivity(VisualRecording.class, intent).setup();
    }

    /**
     * Reads the adapter's items rather than child views, so the list needs no layout pass.
     */
    private static ArrayList<String> listed(VisualRecording recording)
    {
        ListView list = (ListView)recording.findViewById(R.id.recordFileView);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
        {
            rows.add((String)list.getItemAtPosition(i));
        }
        return rows;
    }

    /** An intent as the other activity gets it: Android parcels it, so no list is shared. */
    private static Intent parceled(Intent intent)
    {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start before reading, otherwise createFromParcel would begin at the end
        // of the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Taps the first recording and opens the player with the intent that the tap started. */
    private static VisualPlayerDialog tapFirstRecording(VisualRecording recording)
    {
        ListView list = (ListView)recording.findViewById(R.id.recordFileView);
        // performItemClick needs a row view, and getView builds one for position 0 without layout.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The player is started for a result, so its intent comes from the for-result record.
        Intent playIntent = shadowOf(recording).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(VisualPlayerDialog.class, parceled(playIntent)).setup().get();
    }

    /** Turns the record toggle on, in a new second (names have seconds), the microphone giving BLOCK. */
    private void startRecording(VisualRecording recording) throws Exception
    {
        // Spinning in 20 ms steps waits at most about a second, and gives two recordings in one
        // test different names.
        String second = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        while (second.equals(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())))
        {
            Thread.sleep(20);
        }
        // Reset so that stopRecording's count of three and blocksBeforeFailure both start from
        // this recording's first read.
        blocksRead.set(0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking)
            {
                // Checked before copying. With blocksBeforeFailure = 3 the first three reads
                // succeed and the fourth throws, so exactly three blocks reach the file.
                if (blocksRead.get() == blocksBeforeFailure)
                {
                    throw new IllegalStateException("The microphone failed");
                }
                // Each read copies from the start of BLOCK, so every block begins the cosine at
                // phase 0.
                System.arraycopy(BLOCK, 0, audioData, offset, size);
                blocksRead.incrementAndGet();
                try
                {
                    // Paces the reads at about one block per 2 ms of real time.
                    Thread.sleep(2);
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        ((ToggleButton)recording.findViewById(R.id.imageRecButtonSelector)).setChecked(true);
    }

    /**
     * Once 3 blocks are read, turns the record toggle off, waits for the file to be closed and
     * returns its name.
     */
    private String stopRecording(VisualRecording recording) throws Exception
    {
        // Three blocks put at least 3 × 512 bytes in the file, which the write test relies on.
        while (blocksRead.get() < 3)
        {
            // The timer reposts itself at once while recording, so the looper runs a task at a time.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ((ToggleButton)recording.findViewById(R.id.imageRecButtonSelector)).setChecked(false);
        ((AsyncTask<?, ?, ?>)recording.recordTask).get(10, TimeUnit.SECONDS);
        // Runs whatever the main thread had queued when the task ended, before the caller checks
        // the list and database.
        shadowOf(Looper.getMainLooper()).idle();
        // recordFileName is a full path, but the list and database hold the bare name, so the
        // tests compare that.
        return new File(recording.recordFileName).getName();
    }

    /** Runs the main looper's tasks, at most 1000, until none is left; true if it got there. */
    private static boolean settles()
    {
        // The 1000 cap turns a timer that keeps reposting itself into a false result rather than
        // an endless loop.
        for (int i = 0; i < 1000 && !shadowOf(Looper.getMainLooper()).isIdle(); i++)
        {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Waits for a recording that failed to end, and checks that the screen no longer records. */
    private static void assertRecordingFailed(VisualRecording recording) throws Exception
    {
        ((AsyncTask<?, ?, ?>)recording.recordTask).get(10, TimeUnit.SECONDS);
        // The timer stops with the toggle, so the looper runs dry.
        assertTrue(settles());
        // A failed recording must leave the toggle off and end on this alert. In the folder test
        // it follows the folder error.
        assertFalse(((ToggleButton)recording.findViewById(R.id.imageRecButtonSelector)).isChecked());
        assertEquals("ERROR: Recording failed!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void partTwoScreenShowsTitleQuestionAndDetailsInItsColour()
    {
        VisualRecording recording = open("2", PLACE).get();
        assertEquals("Part.2  Record", recording.getSupportActionBar().getTitle());
        LinedEditText card = (LinedEditText)recording.findViewById(R.id.part2Card);
        // The part 2 card is the question, a newline, then the details that DataAdapterTest finds
        // for PLACE.
        assertEquals(PLACE + "\nYou should say:\nwhere it is\nwhen you went there\nwhat you did there\n"
                + "and explain why you would like to go back.", card.getText().toString());
        assertFalse(card.isFocusableInTouchMode());
        assertEquals(Color.parseColor("#AB37C8"), ((TextView)recording.findViewById(R.id.recordTimer)).getCurrentTextColor());
        // With the network connected there is no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void otherPartsGetTheirOwnColoursAndNoDetails()
    {
        // Part 4 still gets a colour, and outside part 2 the card holds only the question.
        String[][] partColours = { { "1", "#2AB1FF" }, { "3", "#FF6900" }, { "4", "#C8BEB7" } };
        for (String[] partColour : partColours)
        {
            VisualRecording recording = open(partColour[0], WORK).get();
            assertEquals(Color.parseColor(partColour[1]), ((TextView)recording.findViewById(R.id.recordTimer)).getCurrentTextColor());
            assertEquals(WORK, ((TextView)recording.findViewById(R.id.part2Card)).getText().toString());
        }
    }

    @Test
    public void withoutNetworkTheDialogShowsAndItsOkClosesTheScreen()
    {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With both network types cleared there is no connection, so the screen shows the "Turn on
        // Mobile Networks!" alert.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        VisualRecording recording = open("1", WORK).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn on Mobile Networks!", shadowOf(dialog).getTitle().toString());
        // Showing the alert alone leaves the screen open. Only its positive button closes it.
        assertFalse(recording.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click queued on the main thread before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recording.isFinishing());
    }

    @Test
    public void recordingWritesBigEndianPcmDrawsItsSpectrumTimesItAndStoresEachName() throws Exception
    {
        VisualRecording recording = open("1", WORK).get();
        startRecording(recording);
        TextView timer = (TextView)recording.findViewById(R.id.recordTimer);
        // 75042 ms is 1 min, 15 s and 42 ms, which the timer shows as " 1:15:042" once the looper
        // has run it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(75042));
        for (int i = 0; i < 1000 && !timer.getText().toString().equals(" 1:15:042"); i++)
        {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(" 1:15:042", timer.getText().toString());
        String first = stopRecording(recording);
        // A name is IeltsKing, the 14-digit second it started in, and .pcm. That is why
        // startRecording waits for a new second.
        assertTrue(first.matches("IeltsKing\\d{14}\\.pcm"));
        File file = new File(recording.recordFileName);
        assertEquals("IELTSKING", file.getParentFile().getName());
        // Every block read is written, each sample big-endian.
        ByteBuffer block = ByteBuffer.allocate(512).order(ByteOrder.BIG_ENDIAN);
        block.asShortBuffer().put(BLOCK);
        byte[] written = Files.readAllBytes(file.toPath());
        // The file holds at least the three blocks stopRecording waited for, and only whole
        // 512-byte blocks.
        assertTrue(written.length >= 3 * 512 && written.length % 512 == 0);
        for (int offset = 0; offset < written.length; offset += 512)
        {
            assertArrayEquals(block.array(), Arrays.copyOfRange(written, offset, offset + 512));
        }
        // The last spectrum drawn: a line for each coefficient at x = its index, from the baseline
        // y = 100 up by 10 px a unit, where only r8 (index 15) is 64 and the rest round to 0.
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas)Shadow.extract(recording.canvas);
        // Each spectrum draws 256 lines, so the last 256 lines recorded are the final frame.
        int last = drawn.getLinePaintHistoryCount() - 256;
        assertTrue(last >= 0);
        for (int x = 0; x < 256; x++)
        {
            ShadowCanvas.LinePaintHistoryEvent line = drawn.getDrawnLine(last + x);
            assertEquals(x, line.startX, 0);
            assertEquals(100, line.stopY, 0);
            // r8 = 64 at 10 px a unit gives 100 − 640 = −540. The delta of 1 absorbs rounding.
            assertEquals(x == 15 ? -540 : 100, line.startY, 1);
        }
        // The database keeps a question's names as one string, each name followed by '&'.
        assertEquals(Collections.singletonList(first + "&"), DataAdapterTest.query("1", false, WORK, true));
        assertEquals(Collections.singletonList(first), listed(recording));

        startRecording(recording);
        String second = stopRecording(recording);
        // A second recording appends to both the stored string and the list, in recording order.
        assertEquals(Collections.singletonList(first + "&" + second + "&"), DataAdapterTest.query("1", false, WORK, true));
        assertEquals(Arrays.asList(first, second), listed(recording));
    }

    @Test
    public void failingToMakeTheFolderIsReportedAndNoNameIsStored() throws Exception
    {
        VisualRecording recording = open("1", WORK).get();
        // Without the storage folder itself, the recordings folder can't be made.
        Environment.getExternalStorageDirectory().delete();
        ((ToggleButton)recording.findViewById(R.id.imageRecButtonSelector)).setChecked(true);
        assertEquals("ERROR: Cant make IELTSKING folder!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertRecordingFailed(recording);
        // No file was started, so no name is stored and the list stays empty.
        assertEquals(Collections.emptyList(), DataAdapterTest.query("1", false, WORK, true));
        assertEquals(Collections.emptyList(), listed(recording));
    }

    @Test
    public void aFailedReadEndsTheRecordingAndKeepsWhatWasWritten() throws Exception
    {
        VisualRecording recording = open("1", WORK).get();
        // Three reads succeed and the fourth throws (see readInShortArray).
        blocksBeforeFailure = 3;
        startRecording(recording);
        assertRecordingFailed(recording);
        File file = new File(recording.recordFileName);
        // The three blocks read before the failure stay on disk, 512 bytes each, and the name is
        // still stored.
        assertEquals(3 * 512, file.length());
        assertEquals(Collections.singletonList(file.getName() + "&"), DataAdapterTest.query("1", false, WORK, true));
    }

    @Test
    public void tappedRecordingPlaysAndDeletingItStoresTheRest() throws Exception
    {
        VisualRecording recording = open("1", WORK).get();
        startRecording(recording);
        String first = stopRecording(recording);
        startRecording(recording);
        String second = stopRecording(recording);
        // recordFileName now names the second file, so the first file's path is rebuilt from its
        // folder.
        File firstFile = new File(new File(recording.recordFileName).getParentFile(), first);

        VisualPlayerDialog player = tapFirstRecording(recording);
        assertEquals(first, ((TextView)player.findViewById(R.id.playFileName)).getText().toString());
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects, in order, every buffer written to any AudioTrack, to compare with the file.
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> played.write(audioData, 0, audioData.length));
        player.findViewById(R.id.playStartButton).performClick();
        ((AsyncTask<?, ?, ?>)player.playTask).get(10, TimeUnit.SECONDS);
        // Delivers the progress updates and onPostExecute the task queued, before the seek bar is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // AudioTrack gets the recorded samples little-endian.
        byte[] recorded = Files.readAllBytes(firstFile.toPath());
        // Decodes the file as big-endian shorts and re-encodes them little-endian, the order the
        // player writes to AudioTrack.
        short[] samples = new short[recorded.length / 2];
        ByteBuffer.wrap(recorded).asShortBuffer().get(samples);
        ByteBuffer expected = ByteBuffer.allocate(recorded.length).order(ByteOrder.LITTLE_ENDIAN);
        expected.asShortBuffer().put(samples);
        assertArrayEquals(expected.array(), played.toByteArray());
        SeekBar seekBar = (SeekBar)player.findViewById(R.id.playSeekBar);
        // Both maximum and progress count samples, so a full play ends with the bar at its
        // maximum.
        assertEquals(samples.length, seekBar.getMax());
        assertEquals(samples.length, seekBar.getProgress());

        player.findViewById(R.id.deleteButton).performClick();
        assertTrue(player.isFinishing());
        assertFalse(firstFile.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // Parcelled as the recording screen would receive it, so its list is a separate copy.
        Intent result = parceled(shadowOf(player).getResultIntent());
        assertEquals(Collections.singletonList(second), result.getStringArrayListExtra("deletedRecordFile"));
        // Delivers the player's result to the recording screen, which rebuilds its list and stored
        // names from the returned list.
        shadowOf(recording).receiveResult(player.getIntent(), Activity.RESULT_OK, result);
        assertEquals(Collections.singletonList(second), listed(recording));
        // Only the second name remains, still followed by '&'.
        assertEquals(Collections.singletonList(second + "&"), DataAdapterTest.query("1", false, WORK, true));

        // Deleting the last recording leaves the question with no stored names.
        player = tapFirstRecording(recording);
        player.findViewById(R.id.deleteButton).performClick();
        shadowOf(recording).receiveResult(player.getIntent(), Activity.RESULT_OK, parceled(shadowOf(player).getResultIntent()));
        // With no names left, the file query returns nothing, just as before any recording.
        assertEquals(Collections.emptyList(), DataAdapterTest.query("1", false, WORK, true));
    }

    @Test
    public void backKeyWhileRecordingClosesTheScreenAndDestroyingItEndsTheRecording() throws Exception
    {
        // The controller is kept so the test can pause, stop and destroy the activity itself.
        ActivityController<VisualRecording> controller = open("3", WORK);
        startRecording(controller.get());
        // Back during a recording must finish the screen at once.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(controller.get().isFinishing());
        // Destroying the activity must end the record task, which get then waits for, up to 10 s.
        controller.pause().stop().destroy();
        try
        {
            ((AsyncTask<?, ?, ?>)controller.get().recordTask).get(10, TimeUnit.SECONDS);
        }
        finally
        {
            // Should the task go on, it must not run on into the other tests.
            controller.get().started = false;
        }
        // Nor does the timer go on.
        assertTrue(settles());
    }

    @Test
    public void showDialogShowsALongCentredToastInTheToastLayout()
    {
        // showDialog is static and takes any Context, so the application context works with no
        // activity.
        VisualRecording.showDialog(RuntimeEnvironment.getApplication(), "Saved");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(Gravity.CENTER, toast.getGravity());
        // The toast's view is itself the TextView with id text, which holds the message.
        assertEquals(R.id.text, toast.getView().getId());
        assertEquals("Saved", ((TextView)toast.getView()).getText().toString());
    }
}
