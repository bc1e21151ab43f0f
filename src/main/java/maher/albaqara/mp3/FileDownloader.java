/*
 * Each start intent becomes a Transfer thread, kept in the transfers map under its source URI so
 * that a later CANCEL can find it and set its flag. A Transfer whose target exists, with overwrite
 * off, skips the network entirely. Each thread ends by dropping its own map entry and calling
 * stopSelf with its start id.
 */
package maher.albaqara.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one worker thread per start intent. The body goes to TO_PATH +
 * ".tmp" and is renamed when complete. The CANCEL action stops the transfer of its FROM_URI.
 * DOWNLOADING is broadcast when the body starts; each transfer ends with DOWNLOADED, CANCELLED
 * or ERROR.
 */
public class FileDownloader extends Service {
    /**
     * A start with this action only flags a running transfer and never starts one; an unknown URI
     * is ignored.
     */
    private static final String ACTION_CANCEL = "maher.albaqara.mp3.FileDownloader.action.CANCEL";

    // Running transfers by source URI; the workers remove themselves when they end
    final ConcurrentHashMap<String, Transfer> transfers = new ConcurrentHashMap<String, Transfer>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String sFromUri = intent.getStringExtra("maher.albaqara.mp3.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            Transfer transfer = transfers.get(sFromUri);
            if (transfer != null)
                transfer.cancelled = true;
        } else {
            Transfer transfer = new Transfer(this, intent, startId);
            // put replaces any transfer already running for this URI, so CANCEL reaches only the
            // newest one, and the two-argument remove in run keeps an older thread from dropping
            // the newer entry.
            transfers.put(sFromUri, transfer);
            transfer.start();
        }
        // If the process is killed, the system does not recreate the service to rerun these
        // starts.
        return START_NOT_STICKY;
    }

    /**
     * Extras are read once, on the main thread; cancelled is volatile so the worker's loop sees
     * the flag that onStartCommand sets.
     */
    static class Transfer extends Thread {
        final FileDownloader service;
        final int startId;
        final String sFromUri;
        final String sToFile;
        final String acceptHeader;
        final boolean autoPlay;
        final boolean overWrite;
        final List<String> unacceptableMimeTypes;
        volatile boolean cancelled;

        Transfer(FileDownloader service, Intent intent, int startId) {
            this.service = service;
            this.startId = startId;
            sFromUri = intent.getStringExtra("maher.albaqara.mp3.extra.FROM_URI");
            sToFile = intent.getStringExtra("maher.albaqara.mp3.extra.TO_PATH");
            acceptHeader = intent.getStringExtra("maher.albaqara.mp3.extra.ACCEPT_HEADER");
            autoPlay = intent.getBooleanExtra("maher.albaqara.mp3.extra.AUTOPLAY", false);
            overWrite = intent.getBooleanExtra("maher.albaqara.mp3.extra.OVERWRITE", false);
            unacceptableMimeTypes = intent.getStringArrayListExtra(
                    "maher.albaqara.mp3.extra.UNACCEPTABLE_MIME_TYPES");
        }

        @Override
        public void run() {
            File toFile = new File(sToFile);
            File tempFile = new File(sToFile + ".tmp");
            try {
                // For example, a second start for a finished file, with overwrite off, just
                // broadcasts DOWNLOADED again.
                if (overWrite || ! toFile.exists())
                    fetch(toFile, tempFile);
                else
                    downloaded();
            } catch (IOException e) {
                // Any IOException, including a failed rename thrown by fetch, discards the partial
                // temp file and broadcasts ERROR with the exception text.
                tempFile.delete();
                error(e.toString());
            } finally {
                service.transfers.remove(sFromUri, this);
                // The service stops only if startId is the latest start it received.
                service.stopSelf(startId);
            }
        }

        private void fetch(File toFile, File tempFile) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(sFromUri).openConnection();
            try {
                // The header must be set before getContentType connects, since setting it on a
                // connected connection throws IllegalStateException.
                connection.setRequestProperty("Accept", acceptHeader);
                // Compared without parameters such as charset
                String type = connection.getContentType();
                // For example, "audio/mpeg; charset=UTF-8" is checked as "audio/mpeg", and a
                // missing type passes; a rejected type returns before anything is written.
                if (type != null && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
                    error("Unacceptable content type: " + type);
                    return;
                }
                // An HTTP error status makes this throw, so that transfer ends with ERROR and no
                // DOWNLOADING broadcast.
                InputStream in = connection.getInputStream();
                service.sendBroadcast(broadcastIntent("DOWNLOADING")
                        .putExtra("maher.albaqara.mp3.extra.TO_PATH", sToFile));
                OutputStream out = new FileOutputStream(tempFile);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The flag is read before each read call, so a cancel takes effect once the
                    // current read returns; a blocked read is not interrupted.
                    while (! cancelled && (n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                } finally {
                    out.close();
                }
            } finally {
                connection.disconnect();
            }
            if (cancelled) {
                tempFile.delete();
                service.sendBroadcast(broadcastIntent("CANCELLED"));
            } else if (tempFile.renameTo(toFile)) {
                downloaded();
            } else {
                throw new IOException("Cannot rename " + tempFile + " to " + toFile);
            }
        }

        private void downloaded() {
            service.sendBroadcast(broadcastIntent("DOWNLOADED")
                    .putExtra("maher.albaqara.mp3.extra.TO_PATH", sToFile)
                    .putExtra("maher.albaqara.mp3.extra.AUTOPLAY", autoPlay));
        }

        private void error(String message) {
            service.sendBroadcast(broadcastIntent("ERROR")
                    .putExtra("maher.albaqara.mp3.extra.ERROR_MESSAGE", message));
        }

        // A FileDownloader broadcast about this transfer's source URI
        private Intent broadcastIntent(String name) {
            // For example, "DOWNLOADED" gives the action
            // maher.albaqara.mp3.FileDownloader.broadcast.DOWNLOADED.
            Intent intent = new Intent("maher.albaqara.mp3.FileDownloader.broadcast." + name);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            return intent.putExtra("maher.albaqara.mp3.extra.FROM_URI", sFromUri);
        }
    }
}
