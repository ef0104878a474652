/*
 * Runs a background thread with its own Looper that appends timestamped lines to logs.txt in the
 * app's external cache directory. initialize() creates the single instance, and start() must then
 * run run(), which opens the file and begins handling messages. Only messages whose what equals
 * LogMessageType.SendMessage.ordinal() are written, one line per message, flushed at once.
 */
package ru.telrira.drugs.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LogWriter extends Thread {

    private static LogWriter instance;

    /**
     * Returns null until initialize has been called.
     */
    public static LogWriter getInstance() {
        return instance;
    }

    /**
     * Only constructs the thread; nothing is handled until start() is called on it.
     */
    public static void initialize( Context context ) {
        LogWriter.instance = new LogWriter( context );
    }

    private Context context;
    private Handler handler;

    public LogWriter( Context context ) {
        this.context = context;
    }

    enum LogMessageType {
        SendMessage
    }

    private FileOutputStream logStream;

    /**
     * Messages with any other what value are ignored.
     */
    private void dispatchMessage( Message message ) {
        if (message.what == LogMessageType.SendMessage.ordinal()) {
            writeLine( (String)message.obj );
        }
    }

    /**
     * Only non-empty text gets the timestamp prefix; empty or null text is written without one.
     */
    private void writeLine(String text) {
        try {
            if( !TextUtils.isEmpty( text ) ) {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.ENGLISH);
                text = sdf.format(cal.getTime()) + "    " + text;
            }
            // If the file failed to open, the line is dropped.
            if( logStream == null ) {
                return;
            }
            logStream.write( (text +"\n").getBytes() );
            logStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void openLogFile() {
        try {
            String path = context.getExternalCacheDir() + "/logs.txt";
            File file = new File( path );
            boolean mode = true;
            // A file over 1 MiB (1048576 bytes) is truncated and started afresh, not appended to;
            // a missing file has length 0 and is appended to.
            if( 1024 * 1024 < file.length() ) {
               mode = false;
            }

            logStream = new FileOutputStream( path, mode /*append*/ );
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void run() {
        Process.setThreadPriority( Process.THREAD_PRIORITY_BACKGROUND );
        // Looper.prepare must come before the Handler is built, since Looper.myLooper() is null on
        // this thread until then.
        Looper.prepare();

        handler = new Handler( Looper.myLooper() ) {
            @Override
            public void handleMessage( Message msg ) {
                dispatchMessage( msg );
            }
        };

        // The file is opened on this thread before loop() starts, so queued messages find the
        // stream already set.
        openLogFile();
        Looper.loop();
    }


}
