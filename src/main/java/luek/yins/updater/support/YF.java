/*
 * Static helpers for MD5 file checksums, memory and device diagnostics, error reports and
 * recursive file deletion. sendOrPostError builds a report from the error plus version, device and
 * heap sections and writes it to a timestamped file under Config.STORAGE_ROOT. sendErrorToServer
 * posts an error as a form field on a background thread.
 */
package luek.yins.updater.support;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class YF {
    private static final String TAG = "YF";
    /**
     * Printed in the version section of every report; it stays empty unless assigned.
     */
    public static String VERSION_NAME = "";

    /**
     * Writes two lowercase hex digits per byte. Adding 0x100 forces three digits, so substring(1)
     * keeps a leading zero: byte 0x0a becomes 0x10a, then "10a", then "0a".
     */
    public static String getMD5Checksum(String filename) throws NoSuchAlgorithmException, IOException {
        byte[] b = createChecksum(filename);
        String result = "";

        for (int i = 0; i < b.length; i++) {
            result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    /**
     * Reads in 1024-byte chunks until read returns -1; a read of 0 bytes adds nothing to the
     * digest.
     */
    public static byte[] createChecksum(String filename) throws NoSuchAlgorithmException, IOException {
        InputStream fis = new FileInputStream(filename);

        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;

        do {
            numRead = fis.read(buffer);
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);

        fis.close();
        return complete.digest();
    }

    /**
     * Native heap figures come from Debug and Java heap figures from Runtime. All are byte counts,
     * formatted with exactly two decimals.
     */
    public static String heapInfo() {
        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory();
        StringBuilder builder = new StringBuilder();

        Double allocated = new Double(Debug.getNativeHeapAllocatedSize());
        Double available = new Double(Debug.getNativeHeapSize());
        Double free = new Double(Debug.getNativeHeapFreeSize());
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        builder.append("------------\n");
        builder.append("MEM INFOS\n");
        builder.append("............\n");
        builder.append("debug.heap native: allocated " + df.format(allocated) + "B of "
                       + df.format(available) + "B (" + df.format(free) + "B free)");
        builder.append("\n");
        builder.append("debug.memory: allocated: " + df.format(new Double(rt.totalMemory()))
                       + "B of " + df.format(new Double(rt.maxMemory()))
                       + "B (" + df.format(new Double(rt.freeMemory())) + "B free)");
        builder.append("\n");
        builder.append("detected heap/mem: " + maxMemory + "/" + maxMemory);
        builder.append("\n");

        return builder.toString();
    }

    /**
     * Returns the smaller of the VM's maxMemory and the memory class in bytes. For example, memory
     * class 64 gives 67108864, which wins over a VM maximum of 128 MB. With a null activity, the
     * result is just maxMemory.
     */
    public static long getHeapSize(Activity activity) {
        Runtime ri = Runtime.getRuntime();
        long totalRamForApp = ri.maxMemory();
        if (activity != null) {
            int memClass = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            // math as bytes
            long appMaxFromManager = memClass * 1024L * 1024L;
            totalRamForApp = Math.min(totalRamForApp, appMaxFromManager);
        }
        return totalRamForApp;
    }

    /**
     * One labeled line per Build field; TIME is the build time in milliseconds.
     */
    public static String deviceInfos() {
        StringBuilder builder = new StringBuilder();

        builder.append("------------\n");
        builder.append("DEVICE INFOS\n");
        builder.append("............\n");
        builder.append("BOARD: " + Build.BOARD + "\n");
        builder.append("BOOTLOADER: " + Build.BOOTLOADER + "\n");
        builder.append("BRAND: " + Build.BRAND + "\n");
        builder.append("CPU_ABI: " + Build.CPU_ABI + "\n");
        builder.append("CPU_ABI2: " + Build.CPU_ABI2 + "\n");
        builder.append("DEVICE: " + Build.DEVICE + "\n");
        builder.append("DISPLAY: " + Build.DISPLAY + "\n");
        builder.append("FINGERPRINT: " + Build.FINGERPRINT + "\n");
        builder.append("HARDWARE: " + Build.HARDWARE + "\n");
        builder.append("HOST: " + Build.HOST + "\n");
        builder.append("ID: " + Build.ID + "\n");
        builder.append("MANUFACTURER: " + Build.MANUFACTURER + "\n");
        builder.append("MODEL: " + Build.MODEL + "\n");
        builder.append("PRODUCT: " + Build.PRODUCT + "\n");
        builder.append("RADIO: " + Build.getRadioVersion() + "\n");
        builder.append("SERIAL: " + Build.SERIAL + "\n");
        builder.append("TAGS: " + Build.TAGS + "\n");
        builder.append("TIME: " + Build.TIME + "\n");
        builder.append("TYPE: " + Build.TYPE + "\n");
        builder.append("USER: " + Build.USER + "\n");

        return builder.toString();
    }

    public static String versionInfos() {
        StringBuilder builder = new StringBuilder();

        builder.append("------------\n");
        builder.append("VERSION INFOS\n");
        builder.append("............\n");
        builder.append("NAME: " + VERSION_NAME + "\n");

        return builder.toString();
    }

    /**
     * Appends the version, device and heap sections after the error text, then hands the result to
     * writeErrorToFile.
     */
    public static void sendOrPostError(String error, String baseUrl) {
        String infos = versionInfos() + deviceInfos() + heapInfo();
        error += infos;

        writeErrorToFile(error);
    }

    /**
     * The file name is the ddMMyyyyHHmmss timestamp plus .report, so two reports in the same
     * second overwrite each other. Any Exception is caught and logged, which keeps the crash
     * handler running.
     */
    public static void writeErrorToFile(String error) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
            String todayString = sdf.format(new Date());
            String filename = Config.STORAGE_ROOT + Config.savingPostingExceptionLocalPath + todayString + ".report";
            Log.e(TAG, "trying to save error report...");
            File filestream = new File(filename);
            // Creates errorReports and any missing parents before FileWriter opens the file.
            filestream.getAbsoluteFile().getParentFile().mkdirs();
            BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
            try {
                bw.write(error);
                bw.flush();
            } finally {
                bw.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Posts to baseUrl + ".yins/UEH" with the body UEH=<url-encoded error> and returns without
     * waiting. Failures are only logged.
     */
    public static void sendErrorToServer(final String error, final String baseUrl) {
        try {
            Thread sendThread = new Thread() {
                public void run() {
                    HttpURLConnection urlConnection = null;
                    try {
                        String backend = baseUrl + Config.restScript + "UEH";
                        String params = "UEH=" + URLEncoder.encode(error, "UTF-8");
                        Log.e(TAG, "trying to send error report to " + backend + "...");
                        URL url = new URL(backend);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setDoOutput(true);
                        urlConnection.setUseCaches(false);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded");
                        // After URL encoding, params is plain ASCII, so its default-charset byte
                        // count matches what PrintWriter sends.
                        urlConnection.setFixedLengthStreamingMode(params.
                                getBytes().length);
                        PrintWriter out = new PrintWriter(
                                urlConnection.getOutputStream());
                        out.print(params);
                        out.close();
                        // reading the response code completes the request
                        urlConnection.getResponseCode();
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            };
            sendThread.start();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Depth first: a directory's children are removed before the directory itself, since
     * File.delete fails on a directory that isn't empty.
     */
    public static void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                deleteFile(f);
            }
        }
        file.delete();
    }
}
