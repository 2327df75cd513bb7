package net.solsalio;

import android.content.Intent;
import android.support.v4.os.CancellationSignal;
import android.text.TextUtils;

import com.mayer.esale3.R;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import app.BackupManager;
import content.AppPreferences;
import data.AppDatabase;
import files.CompanyNames;
import files.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An exchange the sync screen started, run as far as the app runs it unlicensed and then behind
 * the licence gate: the service handles the screen's intent (its session stops at the licence
 * check, state 3), then {@link #run} runs what ExchangeSession.execute() runs after that check, in
 * its order, on that same session.
 */
final class AfterGate {

    private AfterGate() {
    }

    /** The service with the session it made from the intent, stopped at the licence check. */
    static ExchangeService handle(Intent intent) {
        ExchangeService service = Robolectric.buildService(ExchangeService.class, intent).create().get();
        service.onHandleIntent(intent);
        assertEquals(3, state());
        assertEquals(service.getString(R.string.exchange_error_demo),
                ExchangeService.getLastStateIntent().getStringExtra("esale.intent.extra.STATE_DESCRIPTOR"));
        return service;
    }

    /** execute() from its first line after the licence check (the server entry tried is the first). */
    static void run(ExchangeService service) throws Exception {
        ExchangeSession session = (ExchangeSession) get(service, "task");
        ExchangeParams request = (ExchangeParams) get(session, "request");
        set(session, "canceller", new CancellationSignal());
        AppPreferences settings = (AppPreferences) get(session, "settingsStore");
        String folderName = settings.getDevice();
        set(session, "folderName", TextUtils.isEmpty(folderName) ? "demo" : folderName.toLowerCase(Locale.getDefault()));
        File workDir = (File) get(session, "workDir");
        if (workDir.exists())
            FileUtils.deleteRecursive(workDir);
        workDir.mkdirs();
        RemoteConnection connection = null;
        try {
            ExchangeClient client = new ExchangeClient(service, CompanyNames.safeName(AppDatabase.getInstance().getDatabaseName()), false);
            connection = ConnectionFactory.connect(client);
            assertTrue(connection.getLastReply(), connection.isOpen());
            set(session, "connection", connection);
            String baseDir = text.StringUtils.trimTrailing(client.path == null ? null : client.path.trim(), '/');
            set(session, "baseDir", baseDir == null ? "" : baseDir.toLowerCase(Locale.getDefault()));
            set(session, "esaleVersion", client.user == null ? "" : client.user.toLowerCase(Locale.getDefault()));
            set(session, "folderSuffix", client.password == null ? "" : client.password.toLowerCase(Locale.getDefault()));
            set(session, "serverToken", client.token == null ? "" : client.token);
            assertTrue(connection.getLastReply(), connection.login());
            if (connection.hasOption("UTF8", "ON"))
                connection.setEncoding("UTF-8");
            call(session, "createRemoteDirs");
            call(session, "uploadData");
            boolean dataReady = (Boolean) get(session, "dataReady");
            int action = request.actionType, data = request.dataType;
            if ((action == 0 && (data == 0 || data == 6)) || (action == 2 && (data == 0 || data == 7))
                    || ((action == 3 || action == 4 || action == 5) && dataReady))
                call(session, "clearRemoteInbox");
            call(session, "sendControlFile", false);
            call(session, "receiveFiles");
            if (action != 2 && data == 0) {
                BackupManager backupManager = (BackupManager) get(session, "backupManager");
                if (settings.isAutoBackup())
                    backupManager.runBackup(0);
                else
                    backupManager.scheduleBackup(0);
            }
            service.broadcastState(2, session.resultFlag ? Boolean.TRUE : null);
        } finally {
            set(session, "canceller", null);
            if (workDir.exists())
                FileUtils.deleteRecursive(workDir);
            if (connection != null) {
                connection.quit();
                connection.disconnect();
            }
        }
    }

    /**
     * The same session put in b2b mode (what licence type 66 sets), then execute(): its b2b branch
     * asks the b2b server, not the licence.
     */
    static void runB2b(ExchangeService service) throws ReflectiveOperationException {
        ExchangeSession session = (ExchangeSession) get(service, "task");
        set(session, "b2bMode", true);
        session.execute();
    }

    static int state() {
        return ExchangeService.getLastStateIntent().getIntExtra("esale.intent.extra.STATE", -1);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        field(target, name).set(target, value);
    }

    /** Calls a step; what it throws (ExchangeException, OperationCanceledException) passes on. */
    private static void call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                try {
                    method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Exception)
                        throw (Exception) e.getCause();
                    throw new AssertionError(e.getCause());
                }
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
