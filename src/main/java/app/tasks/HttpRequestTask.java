/*
 * Runs one HTTP request off the UI thread and returns the response body as a single string.
 * doInBackground reads the method, URL, body and optional Authorization value from its arguments
 * and chooses performGet or performPost. Both open an HttpURLConnection with a 30-second connect
 * timeout. They read the body only on status 200, return the status reason text for any other
 * status, and return "" when an IOException stops them. onPostExecute does nothing with the
 * result.
 */
package app.tasks;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpRequestTask extends AsyncTask<String,Integer,String>{

    public static final String logTag = "d";

    /**
     * Expects at least three arguments: method, url, body. Fewer throws
     * ArrayIndexOutOfBoundsException. An optional fourth one, when not empty, is sent as the
     * Authorization header. Only an exact, case-sensitive "POST" posts. Anything else
     * does a GET.
     */
    protected String doInBackground(String... params) {
        String method = params[0];
        String apiUrl = params[1];
        String requestBody = params[2];
        String authorization = params.length > 3 ? params[3] : null;

        if (method.equals("POST")) {
            return performPost(apiUrl, requestBody, authorization);
        }

        return performGet(apiUrl, requestBody, authorization);
    }

    private String performGet(String apiUrl, String requestBody, String authorization) {
        URL url;
        String response = "";
        HttpURLConnection conn = null;
        try {
            url = new URL(apiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            if (authorization != null && !authorization.isEmpty()) {
                conn.setRequestProperty("Authorization", authorization);
            }
            StringBuilder sb = new StringBuilder();
            // Only 200 counts as success: a 201 or 204 returns the reason phrase, not the body.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                response = sb.toString();
            } else {
                response = conn.getResponseMessage();
            }
        }catch(MalformedURLException ex1){}
        catch (IOException e) {}
        finally {
            // Runs on success and failure alike, so the connection is released either way.
            if (conn != null) {conn.disconnect();}
        }
        return response;
    }

    private String performPost(String url, String requestBody, String authorization) {
        URL urlApi;
        String response = "";
        HttpURLConnection conn = null;
        try {
            urlApi = new URL(url);
            // getBytes() uses the platform default charset. A null body throws
            // NullPointerException, which the IOException catch below does not handle.
            byte[] postData = requestBody.getBytes();
            int postDataLength = postData.length;

            conn = (HttpURLConnection) urlApi.openConnection();

            conn.setDoOutput(true);
            // With redirects off, a 3xx answer is not followed, and its reason phrase is returned
            // through the non-200 branch.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            if (authorization != null && !authorization.isEmpty()) {
                conn.setRequestProperty("Authorization", authorization);
            }
            // The length is counted in bytes, not characters: "é=1" is 3 characters but 4 UTF-8
            // bytes.
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            conn.setUseCaches(false);
            // The body has to be written before getResponseCode, because asking for the status
            // sends the request, and no output can be written after that.
            conn.getOutputStream().write(postData);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                response = sb.toString();
            } else {
                response = conn.getResponseMessage();
            }

        } catch (IOException ex) {
            // Unlike performGet, this method prints the failure's stack trace before returning "".
            ex.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * The response is ignored here; a caller can still obtain it from get().
     */
    protected void onPostExecute(String response) {}

}
