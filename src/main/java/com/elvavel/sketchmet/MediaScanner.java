/*
 * Asks the system media scanner to index one file and reports back when it finishes. scan stores
 * the path and connects. Once connected, the client scans and clears that path. On completion it
 * disconnects and calls ScanCallback.completeScan. Each instance reuses one connection created in
 * the constructor.
 */
package com.elvavel.sketchmet;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner {
    private MediaScannerConnection mediaScanConn = null;
    private ScannerClient client = null;
    private String filePath = null;
    private ScanCallback callback;
    
    public MediaScanner(Context context, ScanCallback callback) {
        this.callback = callback;
        if (client == null) {
            client = new ScannerClient();
        }
        if (mediaScanConn == null) {
            mediaScanConn = new MediaScannerConnection(context, client);
        }    
    }
    
    public void scan(String filePath) {
        this.filePath = filePath;
        mediaScanConn.connect(); 
    }
     
    class ScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
        public void onMediaScannerConnected() {
            if (filePath != null) {
                // A null MIME type makes the scanner infer the type from the file extension.
                mediaScanConn.scanFile(filePath, null);
            }
            // Clearing the path means a later connection without a new scan call indexes nothing.
            filePath = null;
        }
            
        public void onScanCompleted(String path, Uri uri) {
            // The connection closes before the callback runs, so the callback may call scan again.
            mediaScanConn.disconnect();
        	callback.completeScan();
        }
    }
    
    public interface ScanCallback {
    	public void completeScan();
    }
}
