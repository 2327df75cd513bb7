package net;

import android.content.Context;
import android.os.StrictMode;

import app.AppApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Small HTTP calls to the licence and registration services and to the b2b server.
 */
public final class HttpClient {

    private static OkHttpClient client;

    private HttpClient() {
    }

    /**
     * Readies the calling thread for the blocking calls below (they may run on the main thread)
     * and creates the shared client.
     */
    public static synchronized void prepare() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .cache(null)
                    .build();
        }
    }

    private static synchronized OkHttpClient client(long timeoutMs) {
        if (client == null) prepare();
        return client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * GETs url + query (e.g. "?key=...").
     *
     * @return the response body, or "" when the call fails or the server does not answer 2xx
     */
    public static String download(String url, String query, long timeoutMs) {
        Request request = new Request.Builder()
                .url(query != null ? url + query : url)
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
                .build();
        Response response = null;
        try {
            response = client(timeoutMs).newCall(request).execute();
            return response.isSuccessful() && response.body() != null ? response.body().string() : "";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (response != null) response.close();
        }
    }

    /**
     * POSTs body as plain text to url + query.
     *
     * @return true when the server answered 2xx
     */
    public static boolean post(String url, String body, String query) {
        Request request = new Request.Builder()
                .url(query != null ? url + query : url)
                .post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), body != null ? body : ""))
                .build();
        Response response = null;
        try {
            response = client(30000L).newCall(request).execute();
            return response.isSuccessful();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (response != null) response.close();
        }
    }

    /**
     * Base address of the b2b server: the "general:b2b-server" setting (file "preferences"), so
     * runs and tests can point it at a server on this machine.
     */
    public static String getB2bAddress() {
        return AppApplication.getInstance().getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS)
                .getString("general:b2b-server", "http://b2b.example");
    }

    private static String b2bUrl(String name) {
        try {
            return getB2bAddress() + "/_b2b/" + URLEncoder.encode(name, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * True when the b2b server reports the company's account as active (body "ACTIVE").
     */
    public static boolean isCompanyActive(String companyId) {
        return "ACTIVE".equalsIgnoreCase(download(b2bUrl(companyId) + "/status", null, 30000L).trim());
    }

    /**
     * GETs a b2b file (a company's server settings, "preferences", "profile") into dst, through a
     * temporary file so a failed transfer leaves dst as it was.
     *
     * @return true when dst now holds the file; false when the call failed, or dst exists and
     * overwrite is not set
     */
    public static boolean download(String name, File dst, boolean overwrite) {
        if (!overwrite && dst.exists())
            return false;
        Request request = new Request.Builder()
                .url(b2bUrl(name))
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
                .build();
        File tmp = new File(dst.getPath() + ".part");
        Response response = null;
        try {
            response = client(30000L).newCall(request).execute();
            if (!response.isSuccessful() || response.body() == null)
                return false;
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
            return tmp.renameTo(dst);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (response != null) response.close();
            tmp.delete();
        }
    }

    /**
     * POSTs the statistics of a b2b send: licence, device, document count and value, tab-separated.
     */
    public static boolean reportStats(String companyId, String license, String device, int documents, double value) {
        return post(b2bUrl(companyId) + "/stats", license + "\t" + device + "\t" + documents + "\t" + value, null);
    }
}
