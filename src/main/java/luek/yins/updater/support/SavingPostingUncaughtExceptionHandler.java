/*
 * Used as an uncaught-exception handler: it saves the stack trace as an error report, adds a heap
 * dump for OutOfMemoryError, then passes the exception on to the handler that was the default when
 * this one was built.
 */
package luek.yins.updater.support;

import android.os.Debug;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SavingPostingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "SavingPostingUncaughtExceptionHandler";
    private Thread.UncaughtExceptionHandler superHandler;
    private String baseUrl;

    public SavingPostingUncaughtExceptionHandler(String baseUrl) {
        this.baseUrl = baseUrl;
        // Captured at construction so that, after reporting, the crash still reaches the previous
        // default handler.
        this.superHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        final StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        throwable.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();

        YF.sendOrPostError(stacktrace, baseUrl);

        // Matches the exact class only, so subclasses of OutOfMemoryError get no dump.
        if (throwable.getClass().equals(OutOfMemoryError.class)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
                String todayString = sdf.format(new Date());
                // The report written just above creates the errorReports folder, so the dump has a
                // directory to go into.
                Debug.dumpHprofData(Config.STORAGE_ROOT + Config.savingPostingExceptionLocalPath
                                    + todayString + ".dump.hprof");
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        superHandler.uncaughtException(thread, throwable);
    }
}
