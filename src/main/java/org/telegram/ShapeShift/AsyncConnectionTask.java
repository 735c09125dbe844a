/*
 * Runs one HTTPS request off the main thread and hands the response body, as a string, to a
 * subclass's onPostExecute. Callers pass the URL, the method and an optional body to execute. Any
 * failure is logged and yields a null result instead of an exception, so each onPostExecute
 * receives null when the request did not succeed.
 */
package org.telegram.ShapeShift;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.ByteArrayBuffer;

public abstract class AsyncConnectionTask extends AsyncTask<String, Void, String>
{
    /**
     * Shared by every task; since it is static and not final, a change applies to all later
     * requests.
     */
    protected static String USER_AGENT = "Mozilla/5.0";

    /**
     * Reads the stream one byte at a time until it ends, letting the buffer grow from 50 bytes,
     * then decodes the bytes with the platform default charset.
     */
    protected String response(InputStream in) throws Exception
    {
        BufferedInputStream bis = new BufferedInputStream(in);
        ByteArrayBuffer baf = new ByteArrayBuffer(50);

        int current = 0;
        while ((current = bis.read()) != -1)
        {
            baf.append((byte) current);
        }

        return new String(baf.toByteArray());
    }

    /**
     * Only the exact upper-case strings GET and POST pass; anything else makes doInBackground
     * return null without connecting.
     */
    protected static boolean isValidReq(String req)
    {
        return ("GET".equals(req) || "POST".equals(req));
    }

    /**
     * args[0] is the URL, args[1] the method and an optional args[2] a body sent as given; fewer
     * than two args throws inside the try and yields null.
     */
    @Override
    protected String doInBackground(String... args)
    {
        String resp = null;

        try
        {
            URL url = new URL(args[0]);
            String req = args[1];

            if (isValidReq(req))
            {
                // The cast fails for a plain http URL; the exception is caught and the result
                // stays null.
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

                con.setRequestMethod(req);
                con.setRequestProperty("User-Agent", USER_AGENT);
                con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

                if (args.length > 2)
                {
                    String urlParams = args[2];

                    // Output must be enabled before getOutputStream is called; writeBytes keeps
                    // only the low byte of each char.
                    con.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                    wr.writeBytes(urlParams);
                    wr.flush();
                    wr.close();
                }

                // An error status makes getInputStream throw, so no error body is read and null is
                // returned.
                InputStream in = con.getInputStream();
                resp = response(in);
            }
        }
        catch (Exception e)
        {
            Log.e("AsyncConnectionTask", e.toString());
        }

        return resp;
    }

    @Override
    abstract protected void onPostExecute(String res);
}
