/*
 * Fetches a URL over HTTP into a file in the penlet's internal storage and reports progress to an
 * optional DownloadListener. download makes one attempt: it opens the connection, reads through a
 * TimeoutInputStream in 4096-byte chunks, and on any IOException deletes the target file and
 * rethrows. downloadWithRetries allows up to MAX_RETRY_TIMES + 1 attempts in all, and when no
 * network interface has internet access it waits up to 60 seconds on the penlet's monitor before
 * retrying, so a notify on the penlet ends the wait early. cancel may be called from another
 * thread; it sets a volatile flag and closes the current stream.
 */
package com.belravan.updatemanager;

import com.belravan.ext.util.Log;
import com.belravan.net.LSNetwork;
import com.belravan.net.NetworkInterface;
import com.belravan.penlet.Penlet;
import com.belravan.storage.PenletStorage;
import com.belravan.updatemanager.io.TimeoutConnector;
import com.belravan.updatemanager.io.TimeoutException;
import com.belravan.updatemanager.io.TimeoutInputStream;
import com.belravan.updatemanager.io.TimeoutListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class DownloadManager
{
    /**
     * Shared by every instance because it is static; with 3, a download is tried up to four times.
     */
    public static int MAX_RETRY_TIMES = 3;
    private Penlet penlet;
    private DownloadListener downloadListener;
    /**
     * Volatile because cancel is expected to run on a different thread from the read loop.
     */
    private volatile boolean cancelled = false;
    /**
     * Volatile so cancel sees the stream opened by the downloading thread.
     */
    private volatile TimeoutInputStream in;
    private TimeoutListener timeoutListener;
    /**
     * Defaults to 30000 ms and is passed to TimeoutConnector on each attempt.
     */
    private int timeout = 1000 * 30;
    private long startTime;

    public DownloadManager(Penlet penlet)
    {
        this.penlet = penlet;
    }

    public void setDownloadListener(DownloadListener downloadListener)
    {
        this.downloadListener = downloadListener;
    }

    public void setTimeout(int milliSec, TimeoutListener timeoutListener)
    {
        this.timeout = milliSec;
        this.timeoutListener = timeoutListener;
    }

    /**
     * Closing the stream can make a blocked read return or throw; close errors are ignored.
     */
    public void cancel()
    {
        cancelled = true;
        try
        {
            if (null != in)
                in.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Traced: the first failure sets attempt to 1, and since 1 is not above 3 the listener gets
     * downloadFailed(1, 3) and the loop retries; the fourth failure sets attempt to 4 and rethrows
     * that exception. After a cancel, the exception is rethrown at once without notifying the
     * listener.
     */
    public void downloadWithRetries(String url, String toFileName)
            throws IOException
    {
        int attempt = 0;
        while (true)
        {
            try
            {
                download(url, toFileName);
                return;
            }
            catch (IOException e)
            {
                attempt++;
                if (cancelled || attempt > MAX_RETRY_TIMES)
                {
                    throw e;
                }
                if (null != downloadListener)
                    downloadListener.downloadFailed(attempt, MAX_RETRY_TIMES);
                //If network is not available, wait up to 60 seconds on the penlet object
                if (!isNetworkAvailable())
                {
                    try
                    {
                        Log.debug("DownloadManager", "downloadWithRetries", "wait");
                        synchronized(penlet)
                        {
                            Log.info("DownloadManager", "downloadWithRetries", "Network not up.  Waiting 60 seconds...");
                            // wait releases the penlet monitor while waiting; an interrupt is only
                            // printed, and the loop then retries.
                            penlet.wait(60000);
                        }
                    }
                    catch (InterruptedException e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as any interface reports internet access, and false when there are no
     * interfaces.
     */
    private boolean isNetworkAvailable()
    {
        Enumeration intfcs = NetworkInterface.getNetworkInterfaces();
        while (intfcs.hasMoreElements())
        {
            NetworkInterface intfc = (NetworkInterface) intfcs.nextElement();
            if (LSNetwork.hasInternetAccess(intfc.getName()))
            {
                return true;
            }
        }
        return false;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void download(String url, String toFileName) throws IOException
    {
        // Reset on every attempt, so getStartTime reports when the latest attempt began.
        startTime = System.currentTimeMillis();
        PenletStorage storage = penlet.getContext().getInternalPenletStorage();
        try
        {
            Log.debug("DownloadManager", "download", "url = " + url);
            HttpConnection conn = (HttpConnection) Connector.open(url);
            // Asks the server to close the connection after this response.
            conn.setRequestProperty("Connection", "Close");
            OutputStream out = null;
            try
            {
                in = TimeoutConnector.openInputStream(conn, url, timeout,
                        timeoutListener);
                // Opening the output stream replaces whatever the storage does with an existing
                // file of that name.
                out = storage.openOutputStream(toFileName);
                if (null != downloadListener)
                    downloadListener.downloadStart();
                byte[] b = new byte[4096];
                int len;
                int totalRead = 0;
                // A read returning 0 ends the loop just as end of stream (-1) does.
                while (!cancelled && (len = in.read(b)) > 0)
                {
                    if (cancelled)
                    {
                        // Returning here still runs the finally block that closes every stream;
                        // completed is not called, and the file written so far is not deleted.
                        return;
                    }
                    out.write(b, 0, len);
                    totalRead += len;
                    if (null != downloadListener)
                    {
                        downloadListener.progress(totalRead);
                    }
                }
                out.flush();
                // completed is skipped when a cancel arrived after the last read.
                if (null != downloadListener && !cancelled)
                    downloadListener.completed(totalRead);
            }
            catch (TimeoutException e)
            {
                Log.error(
                        "DownloadManager",
                        "downloadFile1",
                        "local=" + toFileName + " remote=" + url + " ex=" + e);
                try
                {
                    in.close();
                }
                catch (IOException e1)
                {
                }
                // Rethrown to the outer handler, which deletes the target file.
                throw e;
            }
            catch (IOException e)
            {
                Log.error(
                        "DownloadManager",
                        "downloadFile2",
                        "local=" + toFileName + " remote=" + url + " ex=" + e);
                // The log tags downloadFile1, downloadFile2 and downloadFile3 tell apart which
                // handler logged the failure.
                throw e;
            }
            finally
            {
                // Input, connection and output are closed in separate try blocks so a failure
                // closing one still lets the others close.
                try
                {
                    if (null != in)
                        in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    if (null != conn)
                    {
                        conn.close();
                        conn = null;
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    if (null != out)
                        out.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }
        catch (IOException e)
        {
            // This also catches failures from Connector.open and openOutputStream, and it deletes
            // any file with that name even when the failure came before it was opened.
            try
            {
                if (storage.exists(toFileName))
                    storage.delete(toFileName);
            }
            catch (IOException e2)
            {
            }
            Log.error("DownloadManager", "downloadFile3", "local=" + toFileName
                    + " remote=" + url + " ex=" + e);
            // Rethrown so downloadWithRetries counts the failed attempt.
            throw e;
        }
    }
}
