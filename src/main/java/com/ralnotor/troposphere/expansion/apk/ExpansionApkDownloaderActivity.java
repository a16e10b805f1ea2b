/*
 * A base activity that makes sure the app's expansion file is present and intact before it hands
 * control to the subclass's startApp. In onCreate, the first matching case wins. If the "version"
 * preference equals the package versionCode, the app starts at once. If the file is missing, the
 * downloader service starts, after a write-permission request when needed. If the file exists but
 * can't be read, read permission is requested. Otherwise every zip entry's CRC is checked in a
 * background task. The downloader reports back through a client stub, which is connected in
 * onStart and disconnected in onStop. Download-complete state 5 leads into the same validation.
 * Subclasses supply the expected file size and startApp, and can use the init hook.
 */
package com.ralnotor.troposphere.expansion.apk;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Set;
import java.util.zip.CRC32;

public abstract class ExpansionApkDownloaderActivity extends AppCompatActivity implements IDownloaderClient, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String LOG_TAG = "expansion_apk";

    private static final int PERMISSION_STORAGE_READ_REQUEST_CODE = 1;
    private static final int PERMISSION_STORAGE_WRITE_REQUEST_CODE = 2;

    /**
     * This is the weight of the newest speed sample in the moving average, so each sample moves
     * the average by 0.5% of the gap between them.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;
    /**
     * It is volatile because onDestroy sets it on the UI thread while doInBackground reads it on a
     * worker thread.
     */
    private volatile boolean mCancelValidation;

    private ProgressBar mProgressBar;
    private TextView mStatusText;
    private Button mErrorButton;
    private View mProgressLayout;

    /**
     * getAPKS builds this once and reuses it for the life of the activity.
     */
    private XAPKFile[] mXAPKFiles;


    /**
     * A repeat of the current state is ignored, so the text and button change only on a real
     * transition; mState starts at 0, so the first nonzero state reported always applies.
     */
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));

            switch (newState) {
                // Failed states: offer a cancel button and hide the progress bar
                case 16:
                case 17:
                case 18:
                    mErrorButton.setText(android.R.string.cancel);
                    mErrorButton.setVisibility(View.VISIBLE);
                    mErrorButton.setOnClickListener(view -> finish());
                    mProgressBar.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The result is true only when every expected file exists with exactly its expected size; with
     * no expected files, it is true.
     */
    boolean xAPKFilesDelivered() {
        for (XAPKFile xf : getAPKS()) {
            String fileName = Helpers.getExpansionAPKFileName(
                    this,
                    xf.mIsMain, xf.mFileVersion);
            if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false))
                return false;
        }
        return true;
    }

    /**
     * Both values fall back to 0, so if the package lookup fails, an unset preference also counts
     * as a match.
     */
    private boolean isDataExtracted() {
        SharedPreferences prefs = getSharedPreferences("cache", Context.MODE_PRIVATE);
        int cachedVersion = prefs.getInt("version", 0);
        int packageVersion = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            packageVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return cachedVersion == packageVersion;
    }



    /**
     * A size of 0 means no expansion file is expected, so the array is empty. The delivered and
     * readable checks then pass, and validation returns true straight away, which leads to
     * startApp.
     */
    private XAPKFile[] getAPKS() {
        if (mXAPKFiles == null) {
            long size = getApkFileSize();
            if(size == 0){
                mXAPKFiles = new XAPKFile[0];
            }else {
                // The one expected file is a main file whose version is the app's versionCode.
                mXAPKFiles = new XAPKFile[]{
                        new XAPKFile(true, getApkFileVersion(), size),
                };
            }
        }
        return mXAPKFiles;
    }

    /**
     * The version falls back to 1 when the package info can't be read.
     */
    private int getApkFileVersion(){
        PackageManager manager = getPackageManager();
        int apkFileVersion = 1;
        try {
            PackageInfo packageInfo =  manager.getPackageInfo(this.getPackageName(), 0);
            apkFileVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) { }

        return apkFileVersion;
    }

    /**
     * This is the exact expected byte size of the main expansion file; 0 means the app has none.
     */
    protected abstract long getApkFileSize();

    /**
     * Checks whether each of the APK Expansion files can be read.
     *
     * @return false if any file cannot be read (no read permission).
     */
    boolean xAPKFilesReadable() {
        for (XAPKFile xf : getAPKS()) {
            String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
            // Only FS_CANNOT_READ fails the check; any other status counts as readable.
            int fileStatus = Helpers.getFileStatus(this, fileName);
            if(fileStatus == Helpers.FS_CANNOT_READ)
                return false;
        }
        return true;
    }

    /**
     * This flag makes validation start at most once per activity instance, even if both the
     * read-permission result and the download-complete state trigger it. It is set before the task
     * runs, so a failed check is not retried.
     */
    private boolean validated = false;

    /**
     * Go through each of the Expansion APK files and open each as a zip file.
     * Calculate the CRC for each file and return false if any fail to match.
     *
     * @return true if XAPKZipFile is successful
     */
    void validateXAPKZipFiles() {
        if(validated){
            //We have already validated the files. Let's not validate it again.
            return;
        }
        validated = true;
        // The anonymous task holds a reference to the activity while it runs; the annotation only
        // silences the lint warning about that.
        @SuppressLint("StaticFieldLeak")
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

            @Override
            protected void onPreExecute() {
                mStatusText.setText(R.string.text_verifying_download);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                for (XAPKFile xf : getAPKS()) {
                    String fileName = Helpers.getExpansionAPKFileName(
                            ExpansionApkDownloaderActivity.this,
                            xf.mIsMain, xf.mFileVersion);
                    if (!Helpers.doesFileExist(ExpansionApkDownloaderActivity.this, fileName,
                            xf.mFileSize, false))
                        return false;
                    // The bare file name is turned into the full path on storage that
                    // ZipResourceFile can open.
                    fileName = Helpers.generateSaveFileName(ExpansionApkDownloaderActivity.this, fileName);
                    ZipResourceFile zrf;
                    // One 256 KiB buffer is reused for every entry and every chunk.
                    byte[] buf = new byte[1024 * 256];
                    try {
                        zrf = new ZipResourceFile(fileName);
                        ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();

                        // Calculate the uncompressed length of the Expansion File, the bytes that
                        // the CRC check reads

                        long length = 0;
                        // The summed uncompressed size is the total for the progress bar and the
                        // basis for the time-remaining estimate.
                        for (ZipResourceFile.ZipEntryRO entry : entries) {
                            length += entry.mUncompressedLength;
                        }
                        /**
                         * Now iterate through the files and create CRC using CRC32
                         */
                        float averageVerifySpeed = 0;
                        long totalBytesRemaining = length;
                        long timeRemaining;
                        for (ZipResourceFile.ZipEntryRO entry : entries) {
                            // An entry whose stored CRC is -1 is not checked.
                            if (-1 != entry.mCRC32) {
                                long startTime = SystemClock.uptimeMillis();
                                CRC32 crc = new CRC32();
                                DataInputStream dis = null;
                                try {
                                    dis = new DataInputStream(zrf.getInputStream(entry.mFileName));

                                    long bytesLeft = entry.mUncompressedLength;
                                    while (bytesLeft > 0) {
                                        // Each chunk is min(bytesLeft, buffer size); for example,
                                        // a 300000-byte entry is read as 262144 bytes and then
                                        // 37856 bytes.
                                        int bytesRead = (int) ((bytesLeft < buf.length) ? bytesLeft : buf.length);
                                        // readFully throws if the entry ends early; the catch
                                        // below turns that into a failed validation.
                                        dis.readFully(buf, 0, bytesRead);
                                        crc.update(buf, 0, bytesRead);
                                        bytesLeft -= bytesRead;
                                        totalBytesRemaining -= bytesRead;

                                        final long currentTime = SystemClock.uptimeMillis();
                                        final long timePassed = currentTime - startTime;
                                        // A chunk that finished within the same millisecond gives
                                        // no sample, which avoids a division by zero.
                                        if (timePassed > 0) {
                                            // The speed is in bytes per millisecond; for example,
                                            // 262144 bytes in 8 ms gives 32768.
                                            final float currentSpeedSample = (float) bytesRead / (float) timePassed;
                                            if (0 != averageVerifySpeed) {
                                                // For example, with an average of 30000 and a sample
                                                // of 32768, the new average is 0.005 × 32768 + 0.995
                                                // × 30000 = 30013.84.
                                                averageVerifySpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
                                            } else {
                                                averageVerifySpeed = currentSpeedSample;
                                            }
                                            // The estimated time remaining is in milliseconds:
                                            // bytes left divided by bytes per millisecond.
                                            timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
                                            // publishProgress hands the values to
                                            // onProgressUpdate, which runs on the UI thread.
                                            this.publishProgress(
                                                    new DownloadProgressInfo(
                                                            length,
                                                            length - totalBytesRemaining,
                                                            timeRemaining,
                                                            averageVerifySpeed));

                                        }


                                        // When validation is cancelled, the loop ends early and the
                                        // task is cancelled, so onPostExecute does not run.
                                        if(mCancelValidation){
                                            cancel(false);
                                            return false;
                                        }
                                        // Resetting the start time means the next sample times
                                        // only the next chunk.
                                        startTime = currentTime;
                                    }
                                } finally {
                                    if(dis != null) {
                                        // The stream is closed on every exit, including an
                                        // exception or the early return on cancel.
                                        dis.close();
                                    }
                                }
                                long result = crc.getValue();
                                // The first mismatch fails the whole validation; later entries and
                                // files are not checked.
                                if (result != entry.mCRC32) {
                                    String message = "CRC does not match for entry: " + entry.mFileName;
                                    Log.e("LVLDL", message);
                                    Log.e("LVLDL", "In file: " + entry.getZipFileName());
                                    return false;
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Any I/O error, including a file that can't be opened as a zip, counts as
                        // a failed validation.
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                // The verification progress reuses the download progress display.
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // On success the subclass starts the app. On failure the user gets a message and a
                // cancel button that closes the activity.
                if(aBoolean){
                    startApp();
                } else {
                    mStatusText.setText(R.string.text_validation_failed);
                    mErrorButton.setOnClickListener(view -> finish());
                    mErrorButton.setText(android.R.string.cancel);
                    mErrorButton.setVisibility(View.VISIBLE);
                }
                super.onPostExecute(aBoolean);
            }
        };
        // The argument is ignored by doInBackground.
        validationTask.execute(new Object());
    }

    /**
     * This is a hook that onCreate runs before any view is looked up.
     */
    protected void init(){

    }
    // Find each view by name and create the downloader client stub
    private void initializeDownloadUI() {
        // Each call creates a new stub. launchDownloader calls this method again, which is why the
        // write-permission handler disconnects and reconnects the stub around it.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(
                this, ExpansionFileDownloaderService.class);

        // The views are looked up in the content view already on the activity, so it has to be in
        // place by now, which init makes possible. A missing id leaves the field null.
        mProgressBar = findViewByName("progress_bar");
        mStatusText = findViewByName("download_status");
        mErrorButton = findViewByName("error_button");
        mProgressLayout = findViewByName("progress_layout");

        // The drawer is optional; when present, it is locked closed so it can't be opened on this
        // screen.
        DrawerLayout drawerLayout = findViewByName("drawer_layout");
        if(drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private <T extends View> T findViewByName(String name){
        // Ids are found by resource name at run time; getIdentifier returns 0 for an unknown name,
        // and the result is cast to whatever type the caller expects.
        return findViewById(getResources().getIdentifier(name, "id", getPackageName()));
    }
    private void launchDownloader() {
        try {
            Intent launchIntent = getIntent();
            // The notification intent reopens this same activity class with the launch intent's
            // action and categories; CLEAR_TOP brings back an existing instance instead of
            // stacking a new one.
            Intent intentToLaunchThisActivityFromNotification = new Intent(
                    this, this.getClass());
            intentToLaunchThisActivityFromNotification.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

            Set<String> categories = launchIntent.getCategories();
            if(categories != null) {
                for (String category : launchIntent.getCategories()) {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }

            // With FLAG_UPDATE_CURRENT, an existing pending intent with request code 0 gets this
            // intent's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    intentToLaunchThisActivityFromNotification,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Start the download service if the expansion files still need downloading.
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
                    this, pendingIntent, ExpansionFileDownloaderService.class);
            // The progress layout is shown only when a download is actually needed.
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
               initializeDownloadUI();
                mProgressLayout.setVisibility(View.VISIBLE);
            }

        } catch (PackageManager.NameNotFoundException e) {
            // startDownloadServiceIfRequired throws this if it can't look up the app's own
            // package.
            Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: init runs before initializeDownloadUI, and the views must exist
        // before any branch below touches them.
        init();
        initializeDownloadUI();
        if (isDataExtracted()) {
            startApp();
        } else if (!xAPKFilesDelivered()) {
            if (Helpers.canWriteOBBFile(this)) {
                launchDownloader();
            } else if (Build.VERSION.SDK_INT >= 23) {
                requestStorageWritePermission();
            }
        } else if (!xAPKFilesReadable()) {
            Log.e(LOG_TAG, "Cannot read APKx File.  Permission Perhaps?");
            // Read permission is requested only when it hasn't already been granted.
            if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.e(LOG_TAG, "Need Permission!");
                requestStorageReadPermission();
            }
        } else {
            validateXAPKZipFiles();
        }
    }
    private void requestStorageReadPermission() {
        // Permission has not been granted and must be requested.

        androidx.core.app.ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                PERMISSION_STORAGE_READ_REQUEST_CODE);
    }

    private void requestStorageWritePermission() {
        // Permission has not been granted and must be requested.
        androidx.core.app.ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_STORAGE_WRITE_REQUEST_CODE);
    }

    /**
     * This holds the last downloader state applied by setState; it is 0 until the first report.
     */
    private int mState;
    /**
     * The stub is created in initializeDownloadUI and connected or disconnected with onStart and
     * onStop.
     */
    private IStub mDownloaderClientStub;


    @Override
    protected void onStart() {
        // onCreate has already created the stub; the null check guards the connect and disconnect
        // calls.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }
    @Override
    public void onServiceConnected(Messenger m) {
        // The service gets this client's messenger so it can send state and progress back.
        DownloaderServiceMarshaller.CreateProxy(m).onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        setState(newState);
        boolean indeterminate = true;
        // State 5 triggers validation and returns early, so the progress bar's mode is left
        // unchanged for it.
        switch (newState) {
            // Downloading, paused and failed states show determinate progress
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
                indeterminate = false;
                break;
            // Download completed
            case 5:
                validateXAPKZipFiles();
                return;
            default:
                break;
        }
        mProgressBar.setIndeterminate(indeterminate);
    }


    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Shifting right by 8 divides by 256, so byte totals up to 256 times Integer.MAX_VALUE
        // still fit an int bar; for example, 1073741824 bytes becomes 4194304.
        int max = (int) (progress.mOverallTotal >> 8);
        mProgressBar.setMax(max);
        int progressBarValue = (int) (progress.mOverallProgress >> 8);
        mProgressBar.setProgress(progressBarValue);

    }

    /**
     * This is called on the UI thread once the data is known to be extracted or has passed
     * validation.
     */
    protected abstract void startApp();

    @Override
    protected void onDestroy() {
        // A running validation sees this flag after its current chunk and stops without calling
        // onPostExecute.
        mCancelValidation = true;
        super.onDestroy();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code tells apart the write flow, which leads to the download, and the read
        // flow, which leads to validation.
        switch (requestCode) {
            case PERMISSION_STORAGE_WRITE_REQUEST_CODE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // launchDownloader can create a new stub through initializeDownloadUI, and
                    // onStart has already run, so the old stub is disconnected and the current one
                    // connected here.
                    mDownloaderClientStub.disconnect(this);
                    launchDownloader();
                    mDownloaderClientStub.connect(this);
                } else {
                    // Refusing the permission, or cancelling the dialog so that the results are
                    // empty, closes the activity.
                    finish();
                }
                break;
            }
            case PERMISSION_STORAGE_READ_REQUEST_CODE: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The validated flag keeps this from starting a second run.
                    validateXAPKZipFiles();
                } else {
                    finish();
                }
                break;
            }
        }
    }

    /**
     * This is used internally
     */
    private static class XAPKFile {
        final boolean mIsMain;
        final int mFileVersion;
        final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

}
