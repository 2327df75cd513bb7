package net;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.BaseIntentService;
import app.util.FileLogger;
import content.AppPreferences;
import content.IntentFactory;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Looks for a newer version of the app on the update server and downloads it.
 * <p>
 * CHECK (extra SHOW_BETAS) reads the version file, &lt;server&gt;/update/version. When it lists a
 * version newer than the installed one, the newest is announced with the local broadcast
 * UPDATE_FOUND (extras VERSION: its name, URI: its APK). DOWNLOAD (data: the APK's URI) saves the
 * APK in the external cache and opens the package installer on it.
 * <p>
 * The version file has one version a line: "&lt;versionCode&gt; &lt;versionName&gt; release|beta
 * &lt;APK path&gt;", the path relative to the server address (or a full URI). Blank lines and
 * lines starting with '#' are skipped; betas count only with SHOW_BETAS.
 * <p>
 * The server address is the "general:update-server" setting (file "preferences").
 */
public final class UpdateService extends BaseIntentService {

    public static final String ACTION_CHECK = "esale.intent.action.update.CHECK";
    public static final String ACTION_DOWNLOAD = "esale.intent.action.update.DOWNLOAD";
    public static final String ACTION_UPDATE_FOUND = "esale.intent.action.update.UPDATE_FOUND";

    public static final String EXTRA_SHOW_BETAS = "esale.intent.extra.SHOW_BETAS";
    public static final String EXTRA_VERSION = "esale.intent.extra.VERSION";
    public static final String EXTRA_URI = "esale.intent.extra.URI";

    public UpdateService() {
        super("UpdateService");
    }

    /**
     * Base address of the update server, e.g. "http://127.0.0.1:40123".
     */
    public static String getServerAddress(Context context) {
        return context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS)
                .getString("general:update-server", "http://update.example");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_CHECK.equals(intent.getAction())) {
            checkForUpdate(intent.getBooleanExtra(EXTRA_SHOW_BETAS, false));
        } else if (ACTION_DOWNLOAD.equals(intent.getAction())) {
            download(intent.getData());
        }
    }

    private void checkForUpdate(boolean showBetas) {
        String server = getServerAddress(this);
        String versions = HttpClient.download(server + "/update/version", null, 30000L);
        if (versions.length() == 0) {
            return;
        }
        new AppPreferences(this).setUpdateCheckDate(System.currentTimeMillis());

        int installedCode;
        try {
            installedCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        int newestCode = installedCode;
        String newestName = null;
        String newestPath = null;
        for (String line : versions.split("\n")) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length < 4 || fields[0].startsWith("#")) {
                continue;
            }
            if (!showBetas && !"release".equals(fields[2])) {
                continue;
            }
            int code;
            try {
                code = Integer.parseInt(fields[0]);
            } catch (NumberFormatException e) {
                continue;
            }
            if (code > newestCode) {
                newestCode = code;
                newestName = fields[1];
                newestPath = fields[3];
            }
        }
        if (newestName == null) {
            return;
        }

        Uri uri = Uri.parse(newestPath.contains("://") ? newestPath
                : server + (newestPath.startsWith("/") ? "" : "/") + newestPath);
        Intent found = new Intent(ACTION_UPDATE_FOUND)
                .putExtra(EXTRA_VERSION, newestName)
                .putExtra(EXTRA_URI, uri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(found);
    }

    private void download(Uri uri) {
        File folder = getExternalCacheDir();
        if (uri == null || folder == null) {
            return;
        }
        File file = new File(folder, "update.apk");

        Request request = new Request.Builder().url(uri.toString()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return;
            }
            try (InputStream input = response.body().byteStream();
                 OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            FileLogger.logError(e);
            file.delete();
            return;
        }

        Intent install = IntentFactory.createInstallApkIntent(file)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (IntentFactory.isIntentAvailable(this, install)) {
            startActivity(install);
        }
    }
}
