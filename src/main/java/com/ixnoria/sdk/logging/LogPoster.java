package com.ixnoria.sdk.logging;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixnoria.sdk.listeners.CallbackListener;
import com.ixnoria.sdk.model.ServerCallbackType;
import com.ixnoria.sdk.util.AlUtility;
import com.ixnoria.sdk.core.CoreEngine;

import java.io.File;
import java.io.IOException;

/**
 * Singleton that owns a looper thread. Uploads run in the static uploadTask, which reports through
 * the instance's callback.
 */
public class LogPoster{

    static final String TAG = LogPoster.class.getSimpleName();

    private static LogPoster instance = null;



    /**
     * Requires getInstance to have been called, because instance is dereferenced. The log
     * directory must be set and must exist, since a null from listFiles is not handled.
     */
    private static final Runnable uploadTask = 	new Runnable() {
        @Override
        public void run() {

            File[] dirList = new File(Logger.getLogDir()).listFiles();
            String path = Logger.getLogDir()+"/";
            for (int i = 0; i< dirList.length; i++){
                File file = dirList[i];
                if (file.isFile() && file.getName().startsWith("ixnoria_")) {
                    String originFilename = file.getName();
                        // A .log file is zipped and the zip is uploaded. An existing .zip, such as
                        // one left by an earlier failed upload, is sent as it is. Any other
                        // ixnoria_ file counts as a failure.
                        if (originFilename.endsWith("log")) {
                            // replace swaps every ".log" in the name, e.g. "ixnoria_debug_s1.log"
                            // becomes "ixnoria_debug_s1.zip".
                            String zipFilename = originFilename.replace(".log", ".zip");
                            String[] sourceFiles = {path + originFilename};
                            String destinationZipFile = path + zipFilename;

                            try {
                                AlUtility.zipFiles(sourceFiles, destinationZipFile);

                                if(originFilename.contains("ixnoria_debug.log")){
                                    file.delete();//delete the ixnoria_debug.log
                                }

                                // Needs a started session, because contains(null) throws
                                // NullPointerException. The current session's log is kept so it
                                // can go on appending, and logs from older sessions are deleted
                                // once zipped.
                                if(!originFilename.contains(Logger.getSessionName())){
                                    //it is ixnoria_debug_sessionID,but not current session's log
                                    file.delete();//delete the log but not current session's log
                                }

                                // From here on, file refers to the zip, so the zip is uploaded and
                                // deleted, not the log.
                                file = new File(destinationZipFile);
                            } catch (IOException ex) {
                                Logger.logError(TAG, "error when zipping log file before post: " + ex.getMessage());
                                file = null;
                            }
                        } else if (originFilename.endsWith("zip")) {
                            //nothing to do
                        } else {
                            file = null;
                        }
                        //upload zip file. Not the log file
                        if (file != null) {
                            try {
                                int code = AlUtility.uploadFile(path + file.getName(), "https://d.sdkservice.example/api/upload/log/?uid=" + CoreEngine.getInstance().getSessionToken());
                                // Only HTTP 200 deletes the zip. Any other code leaves it in place
                                // to be sent again on a later run.
                                if (code == 200) {
                                    // only delete file when it's really uploaded
                                    file.delete();
                                } else {
                                    instance.uploadFailed = true;
                                }
                            } catch (OutOfMemoryError error) {
                                Logger.logError(TAG, "OutOfMemoryError when upload_log");
                                // Skips this entry without marking a failure, and also skips the
                                // callback check below for it.
                                continue;
                            }
                        } else {
                            instance.uploadFailed = true;
                        }
                    }
                // This check runs inside the loop. The callback is cleared after it fires, so it
                // is called at most once per run, with the status of the entries handled up to
                // that point.
                if (instance.callback != null) {
                    // Reports "ok", or null on failure. uploadFailed starts false and this class
                    // only ever sets it to true.
                    String status = (!instance.uploadFailed) ? "ok" : null;
                    instance.callback.onCallback(ServerCallbackType.POST_LOG_CALLBACK, status);
                    instance.callback = null;
                }
            }
        }
    };


    private LogPostThread workerThread = null;
    private CallbackListener callback = null;
    private boolean uploadFailed = false;
    /**
     * The handler is created on the new thread after it starts, so it is null until that thread
     * has run.
     */
    private LogPoster(){
        workerThread = new LogPostThread();
        workerThread.start();

    }

    public static LogPoster getInstance(){
        if(instance == null){
            instance = new LogPoster();
        }
        return instance;
    }


    private static class LogPostThread extends Thread{
        private LogPostHandler handler = null;

        public LogPostThread(){
            this.setName(LogPostThread.class.getSimpleName());
        }

        @Override
        public void run() {
            // enable message handling in the thread
            Looper.prepare();

            // create a handler to handle event message
            handler = new LogPostHandler();

            // start message loop
            Looper.loop();
        }

    }


    /**
     * The only thing done with a message is logging it when no instance exists; every other
     * message is ignored.
     */
    private static class LogPostHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            if(instance == null){
                Logger.logError(TAG, "error ALPostLogThreadHandler received msg before ALLogPost initialzed");
            }
        }
    }

}
