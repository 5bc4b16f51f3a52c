/*
 * Downloads an image from a URL on the background thread and decodes it into a Bitmap, which
 * doInBackground stores in the image field and reports with a true result. A null URL, a failed
 * request or a body that does not decode gives false. getImageBitmap opens the connection, buffers
 * the stream and hands it to BitmapFactory through PatchInputStream.
 */
package com.telvedex.my.structure.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class GetImageAsyncTask extends AsyncTask<String, Void, Boolean> {

    final String TAG = "GetImageAsyncTask";

    String imageUrl = null;

    Bitmap image = null;

    public GetImageAsyncTask() {

    }


    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Boolean doInBackground(String... params) {

        Boolean success = false;

        // Only the first parameter is read, and calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException.
        imageUrl = params[0];

        if (imageUrl != null) {

            Bitmap temp = this.getImageBitmap(imageUrl);

            if (temp != null) {
                image = temp;

                success = true;
            }
        }

        return success;

    }

    public Bitmap getImageBitmap(String url) {
        Bitmap bm = null;
        if (url != null)
        {
            try {
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is, 8000);
                bm = BitmapFactory.decodeStream(new PatchInputStream(bis));
                bis.close();
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Error getting bitmap", e);
            }
        }

        return bm;
    }

    public class PatchInputStream extends FilterInputStream {
        public PatchInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) break;
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

}
