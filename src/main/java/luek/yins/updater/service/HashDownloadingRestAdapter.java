/*
 * Fetches one content file from a server by its MD5 name, stores it under the configured storage
 * root and reports the outcome for each file. downloadHashedFile checks the hash and the storage
 * first, then downloadFile streams the URL into a temporary part file, retrying on failure. A zip
 * download is then expanded by unpackZip, while a plain download is verified by checkHash and
 * renamed to its bare hash name. Failures are not thrown to the caller: each step records a
 * DownloadInfo with localized reasons, looked up through the bound Service. All methods run
 * synchronously on the calling thread, which logCurrentThread records.
 */
package luek.yins.updater.service;

import android.app.Service;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import luek.yins.updater.R;
import luek.yins.updater.model.DownloadInfo;
import luek.yins.updater.model.FailedReasonInfo;
import luek.yins.updater.model.PathEntry;
import luek.yins.updater.support.Config;
import luek.yins.updater.support.YF;

public class HashDownloadingRestAdapter {

    private static final String TAG = "HashDownloadingRestAdapter";

    private static final String ZIP_EXTENSION = ".zip";
    /**
     * Number of connection attempts downloadFile makes before giving up.
     */
    private static final int DEFAULT_MAX_RETRIES = 3;
    /**
     * Connect and read timeouts are in milliseconds; the read timeout also serves as the pause
     * between attempts.
     */
    private static final int DEFAULT_CONN_TIMEOUT = 5000;
    private static final int DEFAULT_SOCKET_TIMEOUT = 5000;
    /**
     * Buffer size in bytes for copying the HTTP stream into the part file.
     */
    private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8 * 1024;
    private static final int DEFAULT_MAX_CONNECTIONS = 8;

    /**
     * Used only to look up localized failure messages and to query wifi state; the adapter keeps
     * no other state.
     */
    private Service service;

    public HashDownloadingRestAdapter(Service service) {
        this.service = service;
    }

    /**
     * Returns a list of exactly two lists: index 0 holds succeeded DownloadInfo entries and index
     * 1 the failed ones, and every early return puts one failure in index 1. For a zip fetch, the
     * successes are the extracted entries by name rather than the archive itself.
     */
    public List<List<DownloadInfo>> downloadHashedFile(PathEntry pathEntry, boolean fetchAsZip, String baseUrl) {
        logCurrentThread("HashDownloadingRestAdapter.downloadHashedFile()");
        List<List<DownloadInfo>> downloadResult = new ArrayList<List<DownloadInfo>>();
        List<DownloadInfo> downloadSucceeded = new ArrayList<DownloadInfo>();
        List<DownloadInfo> downloadFailed = new ArrayList<DownloadInfo>();
        downloadResult.add(downloadSucceeded);
        downloadResult.add(downloadFailed);
        String hashSumMd5 = pathEntry.getMd5();
        // Without a hash there is no remote name or local file name to build, so the download is
        // rejected before storage is touched.
        if (hashSumMd5 == null) {
            Log.wtf(TAG, "hashSumMd5 is null, can't fetch file by null sum");
            downloadFailed.add(new DownloadInfo(new FailedReasonInfo(service.getString(R.string.MD5_IS_NULL), "hashSumMd5 is null, can't fetch file by null sum"), hashSumMd5));
            return downloadResult;
        }
        final String state = Environment.getExternalStorageState();
        // The external storage checks apply only when Config.isUsingExternalStorage is set;
        // mounted or shared state passes here, and writability of the root is tested separately
        // next.
        if (Config.isUsingExternalStorage && !(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_SHARED.equals(state))) {
            Log.wtf(TAG, "sd not mounted or writeable");
            downloadFailed.add(new DownloadInfo(new FailedReasonInfo(service.getString(R.string.SD_NOT_WRITEABLE), "SD not mounted or writeable"), hashSumMd5));
            return downloadResult;
        }
        if (Config.isUsingExternalStorage && !new File(Config.STORAGE_ROOT).canWrite()) {
            Log.wtf(TAG, "sd not writeable");
            downloadFailed.add(new DownloadInfo(new FailedReasonInfo(service.getString(R.string.SD_NOT_WRITEABLE), "SD not writeable"), hashSumMd5));
            return downloadResult;
        }

        // Writes to a part-suffixed name so an incomplete file never sits under its final hash
        // name; for md5 "abc" with fetchAsZip true the file is STORAGE_ROOT + "abc.zip" +
        // partSuffix.
        File sdFile = new File(Config.STORAGE_ROOT + hashSumMd5 + (fetchAsZip ? ZIP_EXTENSION : "") + Config.partSuffix);

        Log.w(TAG, "downloading file " + sdFile.getAbsolutePath() + " -- " + hashSumMd5);

        // The mkdirs result is ignored because the existence and directory test below decides
        // success either way.
        sdFile.getAbsoluteFile().getParentFile().mkdirs();

        if (!sdFile.getAbsoluteFile().getParentFile().exists() || !sdFile.getAbsoluteFile().getParentFile().isDirectory()) {
            Log.wtf(TAG, "sd dir creation failed " + sdFile.getAbsoluteFile());
            downloadFailed.add(new DownloadInfo(new FailedReasonInfo(service.getString(R.string.SD_DIR_CREATION_FAILED), "sd dir creation failed " + sdFile.getAbsoluteFile()), hashSumMd5));
            return downloadResult;
        }

        // The remote name mirrors the local one without the part suffix, e.g. "abc.zip"; a null
        // return means the whole body was written.
        List<String> failedReasons = downloadFile(hashSumMd5 + (fetchAsZip ? ZIP_EXTENSION : ""), sdFile, baseUrl);

        if (failedReasons != null) {
            Log.wtf(TAG, "download failed " + sdFile.getAbsoluteFile());
            downloadFailed.add(new DownloadInfo(hashSumMd5, failedReasons));
            return downloadResult;
        }

        if (fetchAsZip) {
            // The archive is removed after extraction whatever the result, so only the extracted
            // files stay on storage.
            ArrayList<DownloadInfo> extractInfos = unpackZip(sdFile);

            sdFile.delete();
            // A null or empty result, such as an archive with no entries, counts as one failure
            // for the whole hash.
            if (extractInfos == null || extractInfos.isEmpty()) {
                downloadFailed.add(new DownloadInfo(new FailedReasonInfo(service.getString(R.string.EXTRACT_FAILED), "no file extracted from zip"), hashSumMd5));
            } else {
                // Each extracted entry is sorted by whether it carries any failure reason, so one
                // bad entry does not fail the others.
                for (DownloadInfo item : extractInfos) {
                    if (item.failedReasonInfos == null || item.failedReasonInfos.isEmpty()) {
                        downloadSucceeded.add(item);
                    } else {
                        downloadFailed.add(item);
                    }
                }
            }

        } else {
            /* 
             * verify the downloaded file against the hash of the path entry
             */
            ArrayList<FailedReasonInfo> failedReasonInfos = new ArrayList<FailedReasonInfo>();

            // On a mismatch the part file is deleted; checkHash has already recorded the reason on
            // the PathEntry.
            if (!checkHash(sdFile, pathEntry)) {
                sdFile.delete();
                downloadFailed.add(new DownloadInfo(new FailedReasonInfo(service.getString(R.string.MD5_CHECK_FAILED), "md5 mismatch"), hashSumMd5));
            } else {
                downloadSucceeded.add(new DownloadInfo(failedReasonInfos, hashSumMd5));
            }
            // renameTo drops the part suffix, so a verified file ends up as STORAGE_ROOT + hash.
            sdFile.renameTo(new File(Config.STORAGE_ROOT + hashSumMd5));
        }
        return downloadResult;
    }

    /**
     * Compares the MD5 of the downloaded file with the PathEntry's hash, ignoring case, and
     * returns true when they match or when the entry's hash equals Config.fakeIndexHash. Each
     * failure is also added to the PathEntry's reasons, besides the false result.
     */
    private boolean checkHash(File sdPartFile, PathEntry pathEntry) {
        logCurrentThread("HashDownloadingRestAdapter.checkHash()");
        String downloadedHash;
        String md5 = pathEntry.getMd5();
        try {
            downloadedHash = YF.getMD5Checksum(sdPartFile.getAbsolutePath());
        } catch (NoSuchAlgorithmException e) {
            Log.wtf(TAG, "checking download hash failed " + e);
            // An empty computed hash does not equal a real one, so a hashing error ends as a
            // mismatch unless the fake index hash skips the comparison.
            downloadedHash = "";
            pathEntry.addFailedReasons(new FailedReasonInfo(service.getString(R.string.CHECKING_DONWLOAD_FAILED), "checking download hash failed " + e));
        } catch (IOException e) {
            Log.wtf(TAG, "checking download hash failed " + e);
            downloadedHash = "";
            pathEntry.addFailedReasons(new FailedReasonInfo(service.getString(R.string.CHECKING_DONWLOAD_FAILED), "checking download hash failed " + e));
        }
        if (!md5.equals(Config.fakeIndexHash)) {// this hash skips the check
            if (!downloadedHash.toLowerCase().equals(md5.toLowerCase())) {
                pathEntry.addFailedReasons(new FailedReasonInfo(service.getString(R.string.HASH_NOT_MACHING_FOR_DOWNLOADED_FILE), "hash NOT matching for downloaded file " + sdPartFile.getAbsolutePath() + " -- " + downloadedHash + " - " + md5));
                Log.w(TAG, "hash NOT matching for downloaded file " + sdPartFile.getAbsolutePath() + " -- " + downloadedHash + " - " + md5);
                return false;
            }
        }
        return true;
    }

    /**
     * Streams baseUrl + Config.baseUrlHashPath + remoteHashName into sdFile, overwriting earlier
     * content. Returns null on the first complete transfer, otherwise the reasons gathered over up
     * to DEFAULT_MAX_RETRIES attempts, ending with HTTP_MAX_TRIES_REACHED.
     */
    private List<String> downloadFile(String remoteHashName, File sdFile, String baseUrl) {
        logCurrentThread("HashDownloadingRestAdapter.downloadFile()");
        String path = baseUrl + Config.baseUrlHashPath + remoteHashName;
        Log.i(TAG, "try to load " + path);

        HttpURLConnection urlConnection = null;

        List<String> failedReasons = new ArrayList<String>();

        int countRetries = 0;
        while (countRetries < DEFAULT_MAX_RETRIES) {
            try {
                // Spaces are the only characters escaped in the URL, and a new connection is
                // opened on each attempt.
                urlConnection = (HttpURLConnection) new URL(path.replaceAll(" ", "%20")).openConnection();
                urlConnection.setConnectTimeout(DEFAULT_CONN_TIMEOUT);
                urlConnection.setReadTimeout(DEFAULT_SOCKET_TIMEOUT);

                // getInputStream throws an IOException for connection failures and error HTTP
                // statuses, which counts as a failed attempt.
                InputStream in = urlConnection.getInputStream();
                FileOutputStream out = new FileOutputStream(sdFile);


                //Read bytes to the Buffer until there is nothing more to read(-1).
                byte[] buffer = new byte[DEFAULT_SOCKET_BUFFER_SIZE];
                // Closing the buffered stream also closes the underlying FileOutputStream.
                BufferedOutputStream o = new BufferedOutputStream(out, DEFAULT_SOCKET_BUFFER_SIZE);
                int count;
                try {
                    while ((count = in.read(buffer)) != -1) {
                        o.write(buffer, 0, count);
                    }
                    o.flush();
                } finally {
                    o.close();
                }
                // Returning inside the try still runs the finally block, so the connection is
                // disconnected on success too.
                return null;
            } catch (IllegalStateException e) {
                failedReasons.add(service.getString(R.string.HTTP_ILLEGAL_STATE));
                Log.wtf(TAG, "et2_1: " + e.getMessage());

            } catch (IOException e) {
                // An IOException while wifi is connected is reported as wifi without internet,
                // otherwise as broken internet; one reason is added per failed attempt.
                if (Config.hasWifiConnection(service)) {
                    failedReasons.add(service.getString(R.string.WLAN_WITHOUT_INTERNET));
                } else {
                    failedReasons.add(service.getString(R.string.INTERNET_BROKEN));
                }
                Log.wtf(TAG, "et2_2: " + e.getMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // wait before the next attempt
            countRetries++;
            // After each failed attempt the thread sleeps DEFAULT_SOCKET_TIMEOUT milliseconds, so
            // three failures take at least 15 seconds plus timeouts.
            try {
                Thread.sleep(DEFAULT_SOCKET_TIMEOUT);
            } catch (InterruptedException e) {
                Log.wtf(TAG, "et2_3: " + e.getMessage());
                // The interrupt flag is restored so callers can still see it, and no further
                // attempts are made.
                Thread.currentThread().interrupt();
                break;
            }
        }

        //All attempts failed, or the wait was interrupted
        failedReasons.add(service.getString(R.string.HTTP_MAX_TRIES_REACHED));
        return failedReasons;
    }

    /**
     * Extracts each archive entry under Config.STORAGE_ROOT, using the entry name as the relative
     * path. Each entry yields one DownloadInfo carrying either an empty reason list or that
     * entry's IOException message. An error outside a single entry, such as an unreadable archive,
     * appends one failure named "zipFile" and keeps the entries already extracted.
     */
    private ArrayList<DownloadInfo> unpackZip(File sdPartFile) {
        logCurrentThread("HashDownloadingRestAdapter.unpackZip()");
        ArrayList<DownloadInfo> extractInfos = new ArrayList<DownloadInfo>();
        ZipInputStream zipInputStream = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(sdPartFile);
            zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
            byte[] buffer = new byte[1024];
            ZipEntry zipEntry = null;
            String filename = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                ArrayList<FailedReasonInfo> singleExtractFailedReasons = new ArrayList<FailedReasonInfo>();
                try {
                    filename = zipEntry.getName();
                    if (zipEntry.isDirectory()) {
                        /* directories are not created, so files inside
                         * missing folders fail to extract */
                    }
                    File outFile = new File(Config.STORAGE_ROOT + filename);
                    // reject entries that would end up outside the storage root
                    if (!outFile.getCanonicalPath().startsWith(new File(Config.STORAGE_ROOT).getCanonicalPath() + File.separator)) {
                        throw new IOException("zip entry outside of storage root: " + filename);
                    }
                    // Parent folders are not created here, so an entry under a folder that does
                    // not yet exist fails with an IOException.
                    FileOutputStream fileOutputStream = new FileOutputStream(outFile);
                    int count;
                    try {
                        while ((count = zipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, count);
                        }
                    } finally {
                        fileOutputStream.close();
                    }
                    zipInputStream.closeEntry();

                    extractInfos.add(new DownloadInfo(singleExtractFailedReasons, filename));

                } catch (IOException e) {
                    singleExtractFailedReasons.add(new FailedReasonInfo(service.getString(R.string.EXTRACT_FAILED), e.getMessage()));
                    extractInfos.add(new DownloadInfo(singleExtractFailedReasons, filename));
                }
            }
            // The second close in finally only matters when an exception skipped this one.
            zipInputStream.close();
        } catch (Exception ex) {
            Logger.getLogger(HashDownloadingRestAdapter.class.getName()).log(Level.SEVERE, null, ex);
            extractInfos.add(new DownloadInfo(new FailedReasonInfo(service.getString(R.string.EXTRACT_FAILED), ex.getMessage()), "zipFile"));
            Logger.getLogger(HashDownloadingRestAdapter.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    // the extraction result stands either way
                }
            }
        }
        return extractInfos;
    }

    /**
     * Logs the current thread name, with the caller in the log tag, to show which thread runs each
     * step.
     */
    public void logCurrentThread(String caller) {
        Log.i("logCurrentThread: " + caller, "Current thread: " + Thread.currentThread().getName());

    }

}
