/*
 * Records spoken answers to one selected question, showing a live spectrum while it records raw
 * 16-bit mono audio to external storage, and keeps the names of the recordings in a database row
 * for that question. onCreate reads the part number and question from the Intent, colours the
 * screen by part, loads the stored names and fills the question card. Turning the toggle on starts
 * the RecordAudio task and a timer. The task reads microphone blocks, appends them to a
 * timestamped file, transforms each block and publishes it for drawing. Turning the toggle off
 * clears the shared started flag, which ends the task's loop, appends the new name to the stored
 * "&"-joined list and shows that list. Tapping a name opens a player screen whose returned list
 * replaces both the shown list and the stored value.
 */
package com.dallevex.tom.ieltsking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import ca.uol.aig.fftpack.RealDoubleFFT;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dallevex.tom.ieltsking.database.DataAdapter;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class VisualRecording extends AppCompatActivity
{
    private static final int MY_DATA_CHECK_CODE = 1234;
    private AdView adView;
    Bitmap bitmap;
    Canvas canvas;
    Dialog dialog;
    ImageView imageView;
    InterstitialAd interstitial_m;
    IsNetworkAvailable is;
    Boolean isDetail;
    ArrayAdapter<String> listAdapter;
    SeekBar mPlaySeekBar;
    ImageButton mPlayStartButton;
    ImageButton mPlayStopButton;
    File mRecordingFile;
    ScrollView mScrollView;
    Paint paint;
    HashMap<String, String> params;
    LinedEditText part2Card;
    ProgressBar pb;
    StringBuffer recFileNameBuffer;
    ToggleButton recbutton;
    String recordFileName;
    ListView recordFileView;
    RecordAudio recordTask;
    TextView recordTimer;
    String reqDataP;
    ArrayList<String> resumeData;
    TextView rowTextView;
    String selectedData;
    ArrayList<String> selectedRecordFileList;
    String selectedRecordFileName;
    ImageButton startbutton;
    TextView ta;
    /**
     * Built with blockSize points in onCreate, so each block of blockSize samples read from the
     * microphone is exactly one transform.
     */
    private RealDoubleFFT transformer;
    int frequency = 11025;
    private final int FREQUENCY = 11025;
    int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private final int CHANNEL_CONTIGURATION = 16;
    private final int AUDIO_ENCODING = 2;
    private final int CUSTOM_FREQ_SOAP = 1;
    private final int OUT_FREQUENCY = 11025;
    private static final int CALL_REQUEST = 123;
    int BufferElements2Rec = 1024;
    int BytesPerElement = 2;
    /**
     * Samples per microphone read and per transform, and so also the number of spectrum bins drawn
     * for each block.
     */
    int blockSize = 256;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    boolean isdelProcess = false;
    /**
     * Written on the UI thread by the toggle and onDestroy, and read by the background recording
     * loop as its only stop condition.
     */
    boolean started = false;
    /**
     * Set by the background task when recording fails. It is read by onPostExecute and by the
     * toggle's off branch to skip storing a file that holds no audio.
     */
    boolean recordFailed = false;
    boolean isPlaying = false;
    Boolean isFile = null;
    String actionBar_Color1 = "#2AB1FF";
    String actionBar_Color2 = "#AB37C8";
    String actionBar_Color3 = "#FF6900";
    String actionBar_Color4 = "#C8BEB7";
    /**
     * startTime is the uptime at which the toggle was turned on. timeSwap is never changed in this
     * class, so finalTime is just the time elapsed since then.
     */
    long startTime = 0L;
    Handler myHandler = new Handler();
    long timeInMillies = 0L;
    long timeSwap = 0L;
    long finalTime = 0L;
    boolean flag = false;
    /**
     * Updates the on-screen timer. It runs on the handler of the thread that created the activity
     * and keeps posting itself until removeCallbacks is called.
     */
    private Runnable updateTimerMethod = new Runnable()
    {
        public void run()
        {
            VisualRecording.this.timeInMillies = (SystemClock.uptimeMillis() - VisualRecording.this.startTime);
            VisualRecording.this.finalTime = (VisualRecording.this.timeSwap + VisualRecording.this.timeInMillies);
            // For example, a finalTime of 75042 ms gives 75 seconds, so minutes 1, seconds 15 and
            // milliseconds 42, shown as " 1:15:042".
            int seconds = (int)(VisualRecording.this.finalTime / 1000L);
            int minutes = seconds / 60;
            seconds %= 60;
            int milliseconds = (int)(VisualRecording.this.finalTime % 1000L);
            VisualRecording.this.recordTimer.setText(" " + minutes + ":" + String.format("%02d", seconds) + ":" + String.format("%03d", milliseconds));
            // With no delay it runs again as soon as the queue allows. Only the toggle's off
            // branch and onDestroy stop it.
            VisualRecording.this.myHandler.postDelayed(this, 0L);
        }
    };

    protected void onDestroy()
    {
        // adView is assigned in onCreate's posted runnable and again in every onResume. It is
        // destroyed before super.onDestroy. A recording still on ends here, with its timer.
        this.adView.destroy();
        started = false;
        myHandler.removeCallbacks(updateTimerMethod);
        super.onDestroy();
    }


    /**
     * Shows s in a long, centred toast built from the toast_view layout, whose R.id.text view
     * receives the message.
     */
    public static void showDialog(Context context, String s)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_view, null);
        TextView text = (TextView)layout.findViewById(R.id.text);
        text.setText(s);
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Needs Intent extras "reqDataP" (the part number as a string) and "selectedData" (the
     * question text), and fails if the extras bundle is absent. The order matters: the stored
     * names are loaded before the toggle listener can append to recFileNameBuffer.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_visual_recording);
        // Loaded here so it may be ready by the time the back key tries to show it.
        interstitial_m = new InterstitialAd(this);
        interstitial_m.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest ardRequest = new AdRequest.Builder().build();
        interstitial_m.loadAd(ardRequest);
        // Without a mobile or Wi-Fi connection, a dialog whose OK button closes this screen is
        // shown.
        if (!IsNetworkAvailable()) {
            printMessage();
        }

        // onCreate already runs on the UI thread, so runOnUiThread runs this at once and not
        // later.
        runOnUiThread(new Runnable()
        {

            public void run()
            {
                // google mobile ads
                adView = (AdView)findViewById(R.id.minorAd);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        });
        Intent reqDataPFromExpan = getIntent();
        reqDataP = reqDataPFromExpan.getExtras().getString("reqDataP");
        ActionBar actionBar = getSupportActionBar();
        recordTimer = (TextView)findViewById(R.id.recordTimer);
        recFileNameBuffer = new StringBuffer();
        resumeData = new ArrayList<>();
        // "1", "2" and "3" each get their own colour for the action bar and timer text. Any other
        // value falls through to the fourth colour.
        if (reqDataP.equals("1"))
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(actionBar_Color1)));
            recordTimer.setTextColor(Color.parseColor(actionBar_Color1));
        }
        else if (reqDataP.equals("2"))
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(actionBar_Color2)));
            recordTimer.setTextColor(Color.parseColor(actionBar_Color2));
        }
        else if (reqDataP.equals("3"))
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(actionBar_Color3)));
            recordTimer.setTextColor(Color.parseColor(actionBar_Color3));
        }
        else
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(actionBar_Color4)));
            recordTimer.setTextColor(Color.parseColor(actionBar_Color4));
        }
        getSupportActionBar().setTitle(("Part." + reqDataP) + "  Record");
        Intent selectedDataFromExpan = getIntent();
        selectedData = selectedDataFromExpan.getExtras().getString("selectedData");
        isDetail = false;
        isFile = true;
        DataAdapter mDbHelper = new DataAdapter(this);
        mDbHelper.createDatabase();
        mDbHelper.open();
        // With isDetail false the query returns the stored recording names for this part and
        // question.
        ArrayList<String> recFileName = mDbHelper.getDataFromDB(reqDataP, isDetail, selectedData, isFile);
        mDbHelper.close();
        String temp = "";
        recFileNameBuffer.delete(0, recFileNameBuffer.length());
        // Rows are joined with tabs and then trimmed, so a single row comes through unchanged. For
        // example, a row "a.pcm&b.pcm&" becomes exactly that buffer.
        if (recFileName.size() > 0)
        {
            for (String s : recFileName)
            {
                temp = temp + s + "\t";
            }
            recFileNameBuffer.append(temp.trim());
        }
        transformer = new RealDoubleFFT(blockSize);
        imageView = (ImageView)findViewById(R.id.ImageView01);
        part2Card = (LinedEditText)findViewById(R.id.part2Card);
        DataAdapter nDbHelper = new DataAdapter(this);
        nDbHelper.createDatabase();
        nDbHelper.open();
        isDetail = true;
        // With isDetail true the same query returns the question's detail sentences. Only part 2
        // shows them.
        ArrayList<String> part2Sentences = nDbHelper.getDataFromDB(reqDataP, isDetail, selectedData, isFile);
        nDbHelper.close();
        part2Card.setText(selectedData.toString());
        part2Card.setFocusableInTouchMode(false);
        // Part 2 cards show the question and then all detail sentences joined with no separator.
        if (reqDataP.equals("2"))
        {
            StringBuffer forcard = new StringBuffer();
            for (String s : part2Sentences)
            {
                forcard.append(s);
            }

            part2Card.setText(selectedData + "\n" + forcard);
        }
        recordFileView = (ListView)findViewById(R.id.recordFileView);
        recbutton = (ToggleButton)findViewById(R.id.imageRecButtonSelector);
        recbutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            // Also fires when onPostExecute calls setChecked(false), so a failed recording passes
            // through the off branch below.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (buttonView.isChecked())
                {
                    // A fresh 250x160 bitmap and canvas are made for each recording, and
                    // onProgressUpdate draws into them.
                    bitmap = Bitmap.createBitmap(250, 160, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(bitmap);
                    paint = new Paint();
                    paint.setColor(Color.BLACK);
                    imageView.setImageBitmap(bitmap);

                    // A 14-digit timestamp down to the second. It is the only part of the file
                    // name that changes between recordings.
                    DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date currentTime = new Date();
                    String dTime = formatter.format(currentTime);

                    // get the SDcard directory
                    File file = new File(
                            Environment.getExternalStorageDirectory().getAbsolutePath() + "/IELTSKING");

                    // check if the IELTSKING folder is created
                    /* if not created create the folder*/
                    if (!file.exists())
                    {
                        boolean flag = file.mkdir();
                        if (!flag)
                        {
                        Utility.ShowMessageBox(VisualRecording.this, "ERROR: Cant make IELTSKING folder!");
                        }
                    }

                    // The file is opened in append mode, so a second recording started within the
                    // same second would add to the same file.
                    recordFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/IELTSKING/IeltsKing" + dTime + ".pcm";
                    mRecordingFile = new File(recordFileName);
                    // started must be true before execute, as the background loop checks it first
                    // and would otherwise end at once. recordFailed is reset so an earlier failure
                    // does not carry over.
                    started = true;
                    recordFailed = false;
                    recordTask = new RecordAudio();
                    recordTask.execute();
                    recordTimer.setText("0:00:00");
                    // startTime is taken when the timer is posted, so the display counts from the
                    // press and not from when the audio starts.
                    startTime = SystemClock.uptimeMillis();
                    myHandler.postDelayed(updateTimerMethod, 0L);

                }
                else
                {
                    started = false;
                    // A failed recording that wrote nothing leaves no name to store.
                    if (recordFailed && mRecordingFile.length() == 0)
                    {
                        myHandler.removeCallbacks(updateTimerMethod);
                        return;
                    }
                    // The stored names are read again and not taken from onCreate's buffer, so
                    // changes saved by onActivityResult since then are kept.
                    isDetail = false;
                    isFile = true;
                    DataAdapter mDbRHelper = new DataAdapter(VisualRecording.this);
                    mDbRHelper.createDatabase();
                    mDbRHelper.open();
                    ArrayList<String> recFileName = mDbRHelper.getDataFromDB(reqDataP, isDetail, selectedData, isFile);
                    mDbRHelper.close();
                    recFileNameBuffer.delete(0, recFileNameBuffer.length());
                    String rtemp = "";
                    if (recFileName.size() > 0)
                    {
                        for (String s : recFileName)
                        {
                            rtemp = rtemp + s + "\t";
                        }

                        recFileNameBuffer.append(rtemp.trim());
                    }
                    // Keeps only the file name. For example, a path ending in
                    // "/IELTSKING/IeltsKingX.pcm" gives "IeltsKingX.pcm".
                    String modified_recordFileName = recordFileName.substring(recordFileName.lastIndexOf("/") + 1, recordFileName.length());
                    DataAdapter mDbHelper = new DataAdapter(VisualRecording.this);
                    mDbHelper.createDatabase();
                    mDbHelper.open();
                    // Adds the new name with a trailing "&". For example, "a.pcm&b.pcm&" becomes
                    // "a.pcm&b.pcm&IeltsKingX.pcm&", which is stored for this question.
                    mDbHelper.updateDataIntoDB(selectedData, recFileNameBuffer.append(modified_recordFileName + "&").toString());
                    mDbHelper.close();
                    selectedRecordFileList = new ArrayList<>();
                    selectedRecordFileList.clear();
                    // String.split drops trailing empty strings, so the final "&" adds no empty
                    // entry. The example above yields three names.
                    String recFileName_tran[] = recFileNameBuffer.toString().trim().split("&");
                    selectedRecordFileList.addAll(Arrays.asList(recFileName_tran));
                    rowTextView = (TextView)findViewById(R.id.rowTextView);
                    recordFileView = (ListView)findViewById(R.id.recordFileView);
                    listAdapter = new ArrayAdapter<>(VisualRecording.this, R.layout.row_textview, selectedRecordFileList);
                    recordFileView.setAdapter(listAdapter);
                    recordFileView.setVerticalScrollBarEnabled(true);
                    imageView.invalidate();
                    myHandler.removeCallbacks(updateTimerMethod);
                    recordFileView.setVisibility(View.VISIBLE);
                }
            }
        });
        recordFileView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            // Opens the player for the tapped name and passes it the whole list. The result comes
            // back in onActivityResult under CALL_REQUEST.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectedRecordFileName = ((TextView)view).getText().toString();
                parent.getItemAtPosition(position);
                Intent ExpListAct = new Intent(VisualRecording.this, VisualPlayerDialog.class);
                ExpListAct.putExtra("selectedRecordFileName", selectedRecordFileName);
                ExpListAct.putStringArrayListExtra("selectedRecordFileList", selectedRecordFileList);
                startActivityForResult(ExpListAct, CALL_REQUEST);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The player returns, under "deletedRecordFile", the list of names to keep. That list becomes
     * both the shown list and the stored value for this question.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    if (requestCode == CALL_REQUEST && resultCode == RESULT_OK)
    {
    	StringBuffer temp = new StringBuffer();
        ArrayList<String> deleteRecordFileList = data.getStringArrayListExtra("deletedRecordFile");
        // Empty names are skipped, and the rest are joined with "&". For example, ["a.pcm", "",
        // "b.pcm"] gives "a.pcm&b.pcm&" and the list [a.pcm, b.pcm].
        for (String fileName : deleteRecordFileList)
        {
            if (!TextUtils.isEmpty(fileName))
            {
                temp.append(fileName +  "&");
            }
        }
        
        selectedRecordFileList.clear();
        if(temp.equals(""))
        {
        	selectedRecordFileList.add(null);
        }
        else
        {
        	String[] deleteRecordFileArray = temp.toString().trim().split("&");
            selectedRecordFileList.addAll(Arrays.asList(deleteRecordFileArray));
        }
        listAdapter = new ArrayAdapter<>(this, R.layout.row_textview, selectedRecordFileList);
        recordFileView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        recordFileView.invalidate();
        DataAdapter mDbHelper = new DataAdapter(this);
        mDbHelper.createDatabase();
        mDbHelper.open();
        // An empty returned list stores the literal string "null". Otherwise the joined string
        // replaces the stored value.
        if(data.getStringArrayListExtra("deletedRecordFile").size()==0)
        {
        	 mDbHelper.updateDataIntoDB(selectedData, "null");
        	 temp.delete(0, temp.length());
        }
        else
        { 
        	mDbHelper.updateDataIntoDB(selectedData, temp.toString());
        }
        mDbHelper.close();
    }
    // Called for every result, handled or not.
    super.onActivityResult(requestCode, resultCode, data);
    }

    public void onResume()
    {
        super.onResume();
        Startminor();
    }

    /**
     * Called from onResume, so a new banner request is made each time the screen comes back to the
     * front, and adView is reassigned to the same view.
     */
    public void Startminor()
    {
        adView = (AdView)findViewById(R.id.minorAd);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * The back key shows the interstitial only if it has finished loading, then closes the screen
     * in either case. The key is still passed on to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (interstitial_m.isLoaded())
            {
                interstitial_m.show();
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Not cancelable, so the only way out is OK, which finishes the activity.
     */
    public void printMessage()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher).setTitle("Turn on Mobile Networks!");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int id)
            {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Makes and loads a new interstitial, replacing the one from onCreate. It is shown only if
     * isLoaded is already true right after loadAd.
     */
    public void Start()
    {
        interstitial_m = new InterstitialAd(this);
        interstitial_m.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest ardRequest = new AdRequest.Builder().build();
        interstitial_m.loadAd(ardRequest);
        if (interstitial_m.isLoaded())
        {
            interstitial_m.show();
        }
    }

    /**
     * Returns true only when the connectivity service exists and either the mobile or the Wi-Fi
     * network is connected. A missing NetworkInfo counts as not connected.
     */
    public boolean IsNetworkAvailable()
    {
        boolean flag = false;
        ConnectivityManager cManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cManager != null)
        {
            NetworkInfo mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if ((mobile == null || !mobile.isConnected()) && (wifi == null || !wifi.isConnected()))
            {
                return flag;
            }
            flag = true;
        }
        return flag;
    }

    /**
     * Runs the capture loop off the UI thread. Each block's spectrum goes to onProgressUpdate on
     * the UI thread, and onPostExecute reports failure.
     */
    private class RecordAudio extends AsyncTask<Void, double[], Void>
    {

        protected Void doInBackground(Void... params)
        {
            double toTransform[];
            int bufferSize;
            try
            {
                // 11025 Hz, mono, 16-bit PCM. The minimum buffer size becomes AudioRecord's
                // internal buffer, while reads take blockSize samples at a time.
                bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bufferSize);
                short buffer[] = new short[blockSize];
                toTransform = new double[blockSize];
                audioRecord.startRecording();
                // The file is raw PCM with no header. DataOutputStream.writeShort writes each
                // sample big-endian. The stream is closed and the recorder released on errors too.
                try (DataOutputStream dos = new DataOutputStream(
                        new BufferedOutputStream(new FileOutputStream(mRecordingFile, true))))
                {
                    // Runs until the UI thread clears started. The file is closed and the recorder
                    // stopped only after the loop ends.
                    while (started)
                    {
                        int bufferReadResult = audioRecord.read(buffer, 0, blockSize);
                        // read may return fewer samples than asked or a negative error code. In
                        // that case only the samples actually read are converted and written, and
                        // a negative result processes none.
                        for (int i = 0; i < blockSize && i < bufferReadResult; i++)
                        {
                            // Scales a 16-bit sample into the range from -1 up to just below 1.
                            // For example, 16384 becomes 0.5 and -32768 becomes -1.0.
                            toTransform[i] = buffer[i] / 32768.0;
                            dos.writeShort(buffer[i]);
                        }

                        // ft transforms toTransform in place. A copy is then handed to the UI
                        // thread, as the next block overwrites the array.
                        transformer.ft(toTransform);
                        publishProgress(toTransform.clone());
                    }
                    dos.close();
                    audioRecord.stop();
                }
                catch (FileNotFoundException e)
                {
                    recordFailed = true;
                    e.printStackTrace();
                }
                finally
                {
                    audioRecord.release();
                }
            }
            catch (Throwable t)
            {
                // Any failure, including AudioRecord errors and write errors, is logged, and
                // onPostExecute reports it and turns the toggle off.
                recordFailed = true;
                Log.e("AudioRecord", "Recording Failed");
            }
            return null;
        }

        /**
         * Clears the canvas and draws one vertical line per bin at x equal to its index, from y
         * 100 up or down by ten pixels per unit. For example, a value of 3.0 gives a line from y
         * 70 to y 100, and a negative value draws below y 100.
         */
        protected void onProgressUpdate(double[]... toTransform)
        {
            canvas.drawColor(Color.WHITE);
            for (int i = 0; i < toTransform[0].length; i++)
            {
                int x = i;
                int downy = (int)(100 - toTransform[0][i] * 10);
                int upy = 100;
                canvas.drawLine(x, downy, x, upy, paint);
            }

            imageView.invalidate();
        }

        /**
         * On failure, unchecking the toggle runs its off branch. That branch skips storing the
         * name when the file is empty or was never created, since File.length is 0 for a missing
         * file.
         */
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (recordFailed)
            {
                Utility.ShowMessageBox(VisualRecording.this, "ERROR: Recording failed!");
                recbutton.setChecked(false);
            }
        }

    }

}
