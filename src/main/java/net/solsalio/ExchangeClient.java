package net.solsalio;

import android.content.Context;
import android.content.SharedPreferences;

import data.DocumentType;

/**
 * Exchange-server settings of one company, read from the per-database server preferences
 * (shared_prefs/server_&lt;name&gt;.xml, the file the data exchange downloads and keeps). The name
 * is the company's safe name (CompanyNames.safeName of the database). alternative selects the
 * second server entry the exchange tries first; the values below are common to both entries.
 */
public final class ExchangeClient {

    private final SharedPreferences preferences;

    /** The second server entry. */
    public final boolean alternative;
    /** Lowest order value the server accepts; no minimum when not set. */
    public double minOrderValue;
    /** Exchange action chosen on the sync screen (-1 b2b, 0 send, 1 receive, 3 send and receive...). */
    public int actionType;
    /** Action of an automatic exchange while the screen is on. */
    public int screenOnActionType;
    /** Action of an automatic exchange while the screen is off. */
    public int screenOffActionType;
    /** b2b password, also the suffix of the device's folder on the server. */
    public String password;
    /** Realization type copied to documents in limited (b2b) mode. */
    public DocumentType realizationType;
    /** Realization days copied to documents in limited (b2b) mode. */
    public int realizationDays;
    /** Delivery address copied to documents in limited (b2b) mode. */
    public String addressId;
    /** Server host name or address; the entry is unused when empty. */
    public String server;
    /** Server port (FTP, 21 by default). */
    public int port;
    /** Base folder on the server. */
    public String path;
    /** Version part of the exchange folder name (esale&lt;user&gt;). */
    public String user;
    /** Login name on the server. */
    public String login;
    /** Login password on the server. */
    public String secret;
    /** Passive data connections (the client opens them). */
    public boolean passive;
    /** b2b account token, compared with the client's info1 on import. */
    public String token;

    public ExchangeClient(Context context, String name, boolean alternative) {
        this.alternative = alternative;
        // The exchange replaces the file itself (settings download), so it is read again when changed.
        preferences = context.getSharedPreferences("server_" + name, Context.MODE_MULTI_PROCESS);
        minOrderValue = preferences.getFloat("min-order-value", Float.NEGATIVE_INFINITY);
        actionType = preferences.getInt("action-type", 3);
        screenOnActionType = preferences.getInt("screen-on-action-type", actionType);
        screenOffActionType = preferences.getInt("screen-off-action-type", actionType);
        password = preferences.getString("password", null);
        realizationType = DocumentType.parse(preferences.getString("realization-type", null), null);
        realizationDays = preferences.getInt("realization-days", 0);
        addressId = preferences.getString("address-id", null);
        // The alternative entry keeps its connection under keys ending in "2"; apart from the
        // server, a key it lacks is taken from the first entry.
        String suffix = alternative ? "2" : "";
        server = preferences.getString("server" + suffix, null);
        port = preferences.getInt("port" + suffix, preferences.getInt("port", 21));
        path = preferences.getString("path" + suffix, preferences.getString("path", null));
        user = preferences.getString("user" + suffix, preferences.getString("user", null));
        login = preferences.getString("login" + suffix, preferences.getString("login", "anonymous"));
        secret = preferences.getString("secret" + suffix, preferences.getString("secret", ""));
        passive = preferences.getBoolean("passive" + suffix, preferences.getBoolean("passive", true));
        token = preferences.getString("token", null);
    }

    /**
     * Stores the b2b password; null removes it.
     */
    public void setPassword(String password) {
        this.password = password;
        preferences.edit().putString("password", password).commit();
    }

    /**
     * Stores the b2b account token; null removes it.
     */
    public void storeToken(String token) {
        this.token = token;
        preferences.edit().putString("token", token).commit();
    }
}
