/*
 * Lists plan entries for a chosen date period and takes each one through realization, reset and
 * removal. A tap marks the row in the adapter and opens a realize or edit dialog. On a positive
 * answer, handleTask reads the task's action from zadania and starts a transaction, the client
 * creator, the camera, or a call, e-mail or SMS. The returning activity leads through
 * onActivityResult to the summary dialog: always for code 102, and only on RESULT_OK for codes 1
 * and 101. Dialogs are created under fixed tags, configured by tag in configureDialog, and
 * answered by tag in onDialogClosed and onListItemClick. The period lives in period and
 * selectedPeriod, survives recreation through the saved state, becomes a loader constraint, and is
 * recomputed by a date-change receiver that is registered in onCreate and unregistered in
 * onDestroy.
 */
package app.ui;

import activities.ClientCreatorActivity;
import activities.DetailsActivity;
import activities.TransactionActivity;

import app.adapter.DocumentTypeAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import content.IntentFactory;
import content.ReminderSync;

import data.DateRange;
import data.DocumentType;
import data.PlanEntry;
import data.SqlCondition;

import fragments.BaseListFragment;

import dialogs.ConfirmDialog;
import dialogs.DatePickerDialog;
import dialogs.ListDialog;
import dialogs.RealizeDialog;
import dialogs.SummaryDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.util.DateChangeReceiver;
import app.util.DateFormats;
import app.util.FileLogger;
import app.util.Values;

import ui.ClientEditorFragment;

import widget.SwipeActions;

/**
 * database, settings, adapter, selectionHelper, rootView, progressView, emptyView and list are not
 * declared here and come from the base list. The two listener interfaces let the period be
 * recomputed when the day changes and let a swipe on a row ask for its removal.
 */
public final class AgendaFragment extends BaseListFragment
        implements DateChangeReceiver.DateChangeListener, SwipeActions.SwipeListener {

    /**
     * Created in onCreate and attached to the RecyclerView in onCreateView. It is off while the
     * selection action mode is active, so a swipe never competes with a selection.
     */
    private SwipeActions swipeHelper;
    /**
     * Set only in onCreateOptionsMenu. applyPeriod and the end-date branch of onDialogClosed write
     * the period text into its title, so the options menu must exist before either of them runs.
     */
    private MenuItem periodMenuItem;
    /**
     * Created and registered in onCreate with this fragment as its listener. It must stay the same
     * instance until onDestroy unregisters it.
     */
    private DateChangeReceiver receiver;
    /**
     * Range the list is limited to, and the source of the menu title. DateRange.UNSPECIFIED turns
     * the date constraint off. Custom ranges are only written after both date pickers are
     * confirmed.
     */
    private DateRange period;
    /**
     * Menu item id of the checked period. Besides restoring the checkmark, it decides in
     * onDateChanged whether the range is relative to today and must be recomputed.
     */
    private int selectedPeriod;
    /**
     * Document types read from the settings in onCreate. startTransaction refuses a task type that
     * is not in this list, opens the only type directly, and offers a choice when there are
     * several.
     */
    private ArrayList<DocumentType> documentTypes;

    /**
     * Starts an image capture for a snapshot task. Without the camera permission it only asks for
     * it and returns; 0 is PackageManager.PERMISSION_GRANTED.
     */
    private void openCamera() {

        /* Jeśli brak uprawnienia, wysłanie prośby do systemu i zakończenie działania metody. */

        if (ContextCompat.checkSelfPermission(getContext(), "android.permission.CAMERA") != 0) {

            // Request code 2 is answered in onRequestPermissionsResult, which calls this method
            // again once permission is granted. Code 1 is the base list's microphone request.
            requestPermissions(new String[]{"android.permission.CAMERA"}, 2);
            return;
        }

        /*
         * Jeśli aplikacja zyskała uprawnienie do aparatu fotograficznego, otworzenie aplikacji
         * obsługującej aparat fotograficzny i oczekiwanie na wynik działania.
         */

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // Every external intent in this fragment gets these two flags. It is started only when
        // IntentFactory finds an activity able to handle it; otherwise the call silently does
        // nothing and no summary follows.
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        if (IntentFactory.isIntentAvailable(getContext(), intent)) {

            // Request code 102 makes onActivityResult open the summary of the activated entry on
            // return.
            startActivityForResult(intent, 102);
        }
    }

    /**
     * Contacts the client in the way that handleTask read from the task parameters. Way 1 dials
     * klienci.telefon, 2 writes an e-mail to klienci.email, and 3 sends an SMS to klienci.telefon.
     * Any other value, including the default 0 that handleTask passes, opens the summary of the
     * marked entry right away.
     */
    private void contactClient(String clientId, int way) {

        switch (way) {

            case 1: { // "Planned call"

                /* Pobranie numeru telefonu i wykonanie połączenia. */

                Intent callIntent = IntentFactory.createDialIntent(
                        database.queryString("SELECT telefon FROM klienci WHERE id = ?", clientId));
                callIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                if (IntentFactory.isIntentAvailable(getContext(), callIntent)) {

                    // All three contact ways use request code 102, so onActivityResult opens the
                    // summary whatever result the dialer, mail or SMS app returns.
                    startActivityForResult(callIntent, 102);
                }
                break;
            }
            case 2: { // "Send e-mail"

                /* Pobranie adresu e-mail i wykonanie operacji. */

                Intent emailIntent = IntentFactory.createEmailIntent(
                        new String[]{database.queryString("SELECT email FROM klienci WHERE id = ?", clientId)}, null, null, null, null);

                emailIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                if (IntentFactory.isIntentAvailable(getContext(), emailIntent)) {

                    startActivityForResult(emailIntent, 102);
                }
                break;
            }
            case 3: { // "SMS message"

                /* Pobranie numeru telefonu i wykonanie operacji. */

                Intent smsIntent = IntentFactory.createSmsIntent(
                        new String[]{database.queryString("SELECT telefon FROM klienci WHERE id = ?", clientId)}, null, null, null);

                smsIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                if (IntentFactory.isIntentAvailable(getContext(), smsIntent)) {

                    startActivityForResult(smsIntent, 102);
                }
                break;
            }
            default: {

                /* Jeśli metoda otrzymała nieobsługiwaną wartość, wyświetlenie podsumowania wpisu. */

                long agendaId = adapter.getMark();

                showSummary(agendaId);
                break;
            }
        }
    }

    /**
     * Opens ClientCreatorActivity hosting ClientEditorFragment. The fragment class name, its tag
     * and the title resource go in as extras.
     */
    private void openClientEditor() {

        /* Otworzenie fragmentu kreatora klienta w oknie pełnoekranowym. */

        Intent intent = new Intent(getContext(), ClientCreatorActivity.class);

        intent.putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", ClientEditorFragment.class.getName())
                .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:client-editor")
                .putExtra("com.mayer.esale3.extra.TITLE", R.string.title_add_client);

        // Request code 101: an OK result marks the activated entry realized in onActivityResult.
        startActivityForResult(intent, 101);
    }

    /**
     * Opens a transaction for the client, either with the given document type or by letting the
     * operator pick one when the type is null.
     */
    private void startTransaction(String clientId, DocumentType type) {

        /* Anulowanie na wypadek, gdyby okno dialogowe było już otwarte. */

        if (getChildFragmentManager().findFragmentByTag("dialog:transaction") != null) {
            return;
        }

        // No transaction starts while a loader is running, the progress view is shown or selection
        // mode is active. Each guard returns without any message.
        if (getLoaderManager().hasRunningLoaders()) {
            return;
        }

        if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
            return;
        }

        if (selectionHelper.getActionMode() != null) {
            return;
        }

        // A type parsed from the task parameters must be among the configured types; otherwise
        // only a Snackbar tells the operator.
        if (type != null && !documentTypes.contains(type)) {

            Snackbar.make(rootView, R.string.toast_document_unsupported, Snackbar.LENGTH_LONG)
                    .show();
            return;
        }

        /*
         * Jeśli typ dokumentu jest znany lub lista dostępnych typów dokumentów zawiera tylko
         * jeden element, otworzenie transakcji bez wyświetlania okna dialogowego.
         */

        if (type != null || documentTypes.size() == 1) {

            // Example: with a null type and one configured type, that type opens directly. With
            // three configured types and a null type, control falls through to the list dialog
            // below.
            openTransactionActivity(clientId, type == null ? documentTypes.get(0) : type);
            return;
        }

        /* Jeśli lista dostępnych typów jest bardziej rozbudowana, wyświetlenie okna dialogowego. */

        Bundle bundle = new Bundle(2);

        // The client id and the type list go into the dialog arguments. configureDialog builds the
        // adapter from them, and onListItemClick reads the client id back from them.
        bundle.putString("clientId", clientId);
        bundle.putSerializable("types", documentTypes);

        ListDialog dialog = new ListDialog();

        dialog.setArguments(bundle);
        dialog.show(getChildFragmentManager(), "dialog:transaction");
    }

    /**
     * Request code 1 makes onActivityResult mark the activated entry realized and show its
     * summary, but only when TransactionActivity returns RESULT_OK.
     */
    private void openTransactionActivity(String clientId, DocumentType type) {

        Intent transaction = new Intent(getContext(), TransactionActivity.class);

        transaction.putExtra("com.mayer.esale3.extra.DOCUMENT_TYPE", type)
                .putExtra("com.mayer.esale3.extra.ENTITY_ID", clientId);

        startActivityForResult(transaction, 1);
    }

    /**
     * Chooses what a tap on an entry leads to, from plan.status. Status 2 and expired entries only
     * show a Snackbar; -1 opens RealizeDialog; any other status asks in a ConfirmDialog whether to
     * edit. Long.MIN_VALUE is rejected as an invalid id.
     */
    private void realizeAgenda(long id) {

        /* Sprawdzenie, czy przekazane id nie jest niepoprawne. */

        if (id == Long.MIN_VALUE) {
            return;
        }

        // Showing a dialog commits a child fragment transaction, which is not allowed once the
        // state has been saved, so nothing is shown unless the fragment is resumed.
        if (!isResumed()) {
            return;
        }

        /* Sprawdzenie, czy wpis nie jest już zaakceptowany oraz czy nie wygasł. */

        int status = database.queryInt("SELECT status FROM plan WHERE rowid = ?", id);

        if (status == 2) {

            Snackbar.make(rootView, R.string.toast_agenda_finished, Snackbar.LENGTH_LONG)
                    .show();
            return;
        }

        // An entry has expired only when datazakonczenia is set and lies before the local current
        // time. A NULL end date never expires.
        boolean isExpired = database.queryBoolean(
                "SELECT datazakonczenia IS NOT NULL AND datazakonczenia < datetime('now', 'localtime') FROM plan WHERE rowid = ?", id);

        if (isExpired) {

            Snackbar.make(rootView, R.string.toast_agenda_expired, Snackbar.LENGTH_LONG)
                    .show();
            return;
        }

        Bundle data = new Bundle(1);
        data.putLong("id", id);

        // Status 2 has already returned above, so any status here other than -1, for example 1
        // after a realization, counts as started and leads to the edit question.
        boolean isInitialized = (status != -1);

        if (isInitialized) {

            ConfirmDialog dialog = new ConfirmDialog();
            dialog.setArguments(data);
            dialog.show(getChildFragmentManager(), "dialog:edit");
        }
        else {

            RealizeDialog dialog = new RealizeDialog();
            dialog.setArguments(data);
            dialog.setAgendaId(id);
            dialog.show(getChildFragmentManager(), "dialog:realizeAgenda");
        }
    }

    /**
     * Runs the action of the task behind a plan entry, read from zadania.czynnosc through the
     * entry's taskId. Entries with status 1 get the summary instead. An unknown action also falls
     * back to the summary.
     */
    private void handleTask(long agendaId) {

        PlanEntry agenda = database.getAgendaByRowId(agendaId);

        /* Jeśli wpis został już zrealizowany, wywołanie okna podsumowania. */

        if (agenda.status == 1) {

            showSummary(agendaId);
            return;
        }

        /*
         * Jeśli wpis nie był jeszcze realizowany, wywołanie metody startowej,
         * która wybierze typ wydarzenia i rozpocznie jego obsługę.
         */

        int way =
                database.queryInt("SELECT czynnosc FROM zadania WHERE id = ?", agenda.taskId);

        switch (way) {

            case 1: { // "Transaction"

                /* Pobranie i przekazanie typu dokumentu z przypisanych metadanych. */

                String clientId =
                        database.queryString("SELECT idklienta FROM zadania WHERE id = ?", agenda.taskId);

                String metadata =
                        database.queryString("SELECT parametry FROM zadania WHERE id = ?", agenda.taskId);

                // For a transaction, zadania.parametry holds the document type. If the parsed type
                // is null, startTransaction falls back to the configured types.
                startTransaction(clientId, DocumentType.parse(metadata, null));
                break;
            }
            case 2: { // "Client editor"

                openClientEditor();
                break;
            }
            case 3: { // "Snapshot"

                openCamera();
                break;
            }
            case 4: { // "Contacting client"

                /* Pobranie metadanych kontaktu i przekazanie parametrów kontaktującej metodzie. */

                String clientId =
                        database.queryString("SELECT idklienta FROM zadania WHERE id = ?", agenda.taskId);

                String metadata =
                        database.queryString("SELECT parametry FROM zadania WHERE id = ?", agenda.taskId);

                // For contact, the same column holds the contact way as a number, read with 0 as
                // its default. contactClient answers 0 by showing the summary.
                contactClient(clientId, Values.toIntOrDefault(metadata, 0));
                break;
            }
            default: showSummary(agendaId);
        }
    }

    /**
     * Asks before removing. The ids travel in the dialog arguments under "ids" and come back in
     * the dialog:remove branch of onDialogClosed. A null or empty array shows nothing.
     */
    private void confirmRemove(long... agendaIds) {

        if (agendaIds == null || agendaIds.length == 0) {
            return;
        }

        Bundle data = new Bundle(1);
        data.putLongArray("ids", agendaIds);

        ConfirmDialog dialog = new ConfirmDialog();

        dialog.setArguments(data);
        dialog.show(getChildFragmentManager(), "dialog:remove");
    }

    /**
     * Deletes only entries whose status is still -1, and skips and does not count any that were
     * started. Example: with three selected rows of which one was realized, two are removed and
     * the message reports two.
     */
    private void removeAgenda(long... agendaIds) {

        if (agendaIds == null || agendaIds.length == 0) {
            return;
        }

        //Kontekst aplikacji potrzebny do usunięcia wpisu z kalendarza;
        Context context = getContext();
        String uri = database.getDatabaseName();

        int removed = 0;

        for (long id: agendaIds) {

            /* Sprawdzenie, czy wpis nie był jeszcze realizowany. */

            boolean isInitialized =
                    database.queryBoolean("SELECT status != ? FROM plan WHERE rowid = ?", -1, id);

            if (!isInitialized) {

                /* Pobranie danych o zagadnieniu i wpisywanie wyniku do dziennika. */

                String taskId = database.queryString("SELECT idzadania FROM plan WHERE rowid = ?", id);
                String startDate = database.queryString("SELECT datarozpoczecia FROM plan WHERE rowid = ?", id);
                String endDate = database.queryString("SELECT datazakonczenia FROM plan WHERE rowid = ?", id);

                // The reminder is removed and the log written only when deleteAgenda reports
                // success, so the count matches the rows actually deleted.
                if (database.deleteAgenda(id)) {

                    /* Usunięcie wpisu z kalendarza i potwierdzenie operacji w dzienniku. */

                    ReminderSync.deleteReminder(context, uri, id);

                    FileLogger.appendWorkLog("Agenda removed; taskId = " + taskId + ", startDate = "
                            + startDate + ", endDate = " + endDate);

                    removed++;
                }
            }
        }

        if (removed > 0) {
            database.notifyRows("plan", agendaIds);
            // The alarm already set may carry a removed reminder: it is set again.
            ReminderSync.startSetService(context);
        }

        /* Wyświetlenie komunikatu i opuszczenie metody. */

        String message = getResources().getQuantityString(R.plurals.toast_agenda_removed,
                removed, removed);

        Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT)
                .show();
    }

    /**
     * Same flow as confirmRemove, but under the tag dialog:reset, whose positive answer calls
     * resetAgenda.
     */
    private void confirmReset(long... agendaIds) {

        if (agendaIds == null || agendaIds.length == 0) {
            return;
        }

        Bundle data = new Bundle(1);
        data.putLongArray("ids", agendaIds);

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(data);
        dialog.show(getChildFragmentManager(), "dialog:reset");
    }

    /**
     * Sets every entry whose status is not 2 back to -1 and clears datawykonania and uwagi, so it
     * can be realized again. Entries with status 2 are skipped; an entry already at -1 is still
     * updated and counted.
     */
    private void resetAgenda(long... agendaIds) {

        if (agendaIds == null || agendaIds.length == 0) {
            return;
        }

        int reset = 0;

        for (long id: agendaIds) {

            /* Sprawdzenie, czy wpis nie jest zaakceptowany. */

            boolean isInitialized =
                    database.queryBoolean("SELECT status = ? FROM plan WHERE rowid = ?", 2, id);

            if (!isInitialized) {

                /* Przywrócenie oryginalnego statusu wpisu i kasowanie zbędnych danych. */

                database.execute(
                        "UPDATE plan SET status = ?, datawykonania = NULL, uwagi = NULL WHERE rowid = ?",
                        -1, id);

                /* Pobranie danych o wpisie i umieszczenie wyniku w dzienniku operacji. */

                String taskId = database.queryString("SELECT idzadania FROM plan WHERE rowid = ?", id);
                String startDate = database.queryString("SELECT datarozpoczecia FROM plan WHERE rowid = ?", id);
                String endDate = database.queryString("SELECT datazakonczenia FROM plan WHERE rowid = ?", id);

                FileLogger.appendWorkLog("Agenda reseted; taskId = " + taskId + ", startDate = "
                        + startDate + ", endDate = " + endDate);

                reset++;
            }
        }

        // Listeners hear of the change only when at least one row was reset.
        if (reset > 0) {
            database.notifyRows("plan", agendaIds);
        }

        String message = getResources().getQuantityString(R.plurals.toast_agenda_reset, reset, reset);

        Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT)
                .show();
    }

    /**
     * Turns a period menu id into period and restarts the loader. Custom only opens the start-date
     * picker and leaves period unchanged until the end date is confirmed in onDialogClosed. An id
     * not handled below throws IllegalArgumentException.
     */
    private void applyPeriod(int period) {

        /* Zapisanie wybranej pozycji w polu wyboru okresu. */

        selectedPeriod = period;

        /*
         * Jeśli okres jest nieokreślony, zresetowanie wartości pola i odświeżenie listy
         * z pobraniem wszystkich wpisów.
         */

        if (period == R.id.menu_item_period_unspecified) {

            this.period = DateRange.UNSPECIFIED;

            // The unspecified range shows no text on the period item.
            periodMenuItem.setTitle(null);
            restartLoader(true);
            return;
        }

        /* Jeśli wybrany okres niestandardowy, wyświetlenie okna wyboru daty rozpoczęcia. */

        if (period == R.id.menu_item_period_custom) {

            // A start picker that is already showing is not added a second time.
            if (getChildFragmentManager().findFragmentByTag("dialog:startDate") != null) {
                return;
            }

            DatePickerDialog dialog = new DatePickerDialog();
            dialog.show(getChildFragmentManager(), "dialog:startDate");

            return;
        }

        /* Przygotowanie kalendarza i obliczenie daty rozpoczęcia i zakończenia wybranego okresu. */

        Calendar min = Calendar.getInstance();
        // Both ends start from the current date and time, and only the day changes below. The
        // loader constraint uses whole days, from 00:00:00 to 23:59:59, so the time of day does
        // not matter.
        Calendar max = (Calendar) min.clone();

        switch (period) {

            // Today: min and max both stay on the current day.
            case R.id.menu_item_period_today: {

                break;
            }
            case R.id.menu_item_period_tomorrow: {

                // Tomorrow: both ends move one day forward.
                min.add(Calendar.DATE, 1);
                max.add(Calendar.DATE, 1);

                break;
            }
            case R.id.menu_item_period_week: {

                // Week: both ends move to the locale's first day of the current week, then max
                // moves forward getMaximum(DAY_OF_WEEK) - 1 days. With Monday as the first day, a
                // Thursday gives Monday to Sunday, 7 - 1 = 6 days apart.
                min.set(Calendar.DAY_OF_WEEK, min.getFirstDayOfWeek());
                max.set(Calendar.DAY_OF_WEEK, max.getFirstDayOfWeek());
                max.add(Calendar.DATE, max.getMaximum(Calendar.DAY_OF_WEEK) - 1);

                break;
            }
            case R.id.menu_item_period_next_week: {

                min.set(Calendar.DAY_OF_WEEK, min.getFirstDayOfWeek());
                max.set(Calendar.DAY_OF_WEEK, max.getFirstDayOfWeek());
                max.add(Calendar.DATE, max.getMaximum(Calendar.DAY_OF_WEEK) - 1);

                // Next week: the current week from above is shifted forward
                // getMaximum(DAY_OF_WEEK) days, which is 7. A Thursday with Monday first gives the
                // next Monday to the next Sunday.
                min.add(Calendar.DAY_OF_MONTH, min.getMaximum(Calendar.DAY_OF_WEEK));
                max.add(Calendar.DAY_OF_MONTH, max.getMaximum(Calendar.DAY_OF_WEEK));

                break;
            }
            case R.id.menu_item_period_month: {

                // Month: the actual minimum and maximum of DAY_OF_MONTH, so 1 to 30 in a 30-day
                // month and 1 to 29 in a leap-year February.
                min.set(Calendar.DAY_OF_MONTH, min.getActualMinimum(Calendar.DAY_OF_MONTH));
                max.set(Calendar.DAY_OF_MONTH, max.getActualMaximum(Calendar.DAY_OF_MONTH));

                break;
            }
            default: {

                throw new IllegalArgumentException("Unknown period type: " + period);
            }
        }

        this.period = new DateRange(min, max);

        /* Uaktualnienie tytułu elementu menu i odświeżenie listy. */

        periodMenuItem.setTitle(this.period.toString());
        restartLoader(true);
    }

    /**
     * Opens the summary of one entry. The id is set on the dialog object, not in its arguments,
     * and is read back with getAgendaId in onDialogClosed.
     */
    private void showSummary(long agendaId) {

        SummaryDialog dialog = new SummaryDialog();
        dialog.setAgendaId(agendaId);
        dialog.show(getChildFragmentManager(), "dialog:summary");
    }

    /**
     * Opens DetailsActivity for one plan row. The row id goes into a nested Bundle under esale:ID,
     * and the DETAILS extra is 0. Long.MIN_VALUE and a non-resumed fragment stop it.
     */
    private void openDetails(long id) {

        /* Sprawdzenie, czy przekazane id nie jest niepoprawne. */

        if (id == Long.MIN_VALUE) {
            return;
        }

        if (!isResumed()) {
            return;
        }

        /*
         * Przekazanie wymaganych parametrów metodzie startowej i przekierowanie do aktywności
         * prezentującej dane.
         */

        Bundle data = new Bundle(1);
        data.putLong("esale:ID", id);

        Intent intent = new Intent(getContext(), DetailsActivity.class);

        intent.putExtra("com.mayer.esale3.extra.DETAILS", 0)
                .putExtra("com.mayer.esale3.extra.DATA", data);

        startActivity(intent);
    }

    /**
     * Undo-realization and remove show for any selection. Details shows only when exactly one row
     * is selected, because openDetails takes a single id.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        super.onPrepareActionMode(mode, menu);

        int selected = adapter.getSelectedCount();

        menu.findItem(R.id.menu_item_realize_undo).setVisible(selected > 0);
        menu.findItem(R.id.menu_item_remove).setVisible(selected > 0);
        menu.findItem(R.id.menu_item_details).setVisible(selected == 1);

        return true;
    }

    /**
     * Dispatches results by request code. Code 1 comes from TransactionActivity, 101 from the
     * client creator, and 102 from the camera, dialer, e-mail or SMS app. Any other code goes to
     * the base list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {

        switch (requestCode) {
            case 1: {

                if (resultCode == Activity.RESULT_OK) {
                    long agendaId = adapter.getMark();
                    // The row comes from the activated id,
                    // not from the result intent. Status 1 marks the entry realized, and
                    // datawykonania gets the local time.
                    database.execute("UPDATE plan SET status = ?, datawykonania = datetime('now', 'localtime') WHERE rowid = ?", 1, agendaId);
                    database.notifyRows("plan", new long[]{agendaId});
                    showSummary(agendaId);
                }

                // The transaction result also reaches the base list, after the entry has been
                // updated.
                super.onActivityResult(requestCode, resultCode, result);
                break;
            }
            case 101: {
                if (resultCode == Activity.RESULT_OK) {
                    long agendaId = adapter.getMark();
                    // Same completion step as for request code 1, taken when the client editor
                    // returns OK. Unlike that branch, super.onActivityResult is not called here.
                    database.execute("UPDATE plan SET status = ?, datawykonania = datetime('now', 'localtime') WHERE rowid = ?", 1, agendaId);
                    database.notifyRows("plan", new long[]{agendaId});
                    showSummary(agendaId);
                }
                break;
            }
            case 102: {
                // Code 102 opens the summary whatever resultCode is, so a cancelled photo or call
                // still asks for a comment.
                showSummary(adapter.getMark());
                break;
            }
            default: super.onActivityResult(requestCode, resultCode, result);
        }
    }

    @Override
    public void onCreate(Bundle state) {

        if (state != null) {

            // Both fields are set before super.onCreate and restored from state, so a custom range
            // survives recreation. On a first start, period is a fresh DateRange, not one computed
            // by applyPeriod.
            period = state.getParcelable("esale:period");
            // Without a saved value, the period selection falls back to today.
            selectedPeriod = state.getInt("esale:selectedPeriod", R.id.menu_item_period_today);
        }
        else {

            period = new DateRange();
            selectedPeriod = R.id.menu_item_period_today;
        }

        super.onCreate(state);

        /* Zapamiętywanie listy dostępnych typów dokumentów i inicjalizacja powiadomień. */

        documentTypes = settings.getDocumentTypes();

        // Every swipe reported to onSwiped is treated as a removal request. Index 0 gets the red
        // colour and the delete icon.
        swipeHelper = new SwipeActions(getContext(), this, 4);
        swipeHelper.setSwipeColor(0, R.color.google_red);
        swipeHelper.setSwipeIcon(0, R.drawable.ic_delete);

        // onDateChanged of this fragment is the callback that recomputes relative periods.
        receiver = new DateChangeReceiver(this);

        /* Rejestracja odbiornika zmian daty. */

        if (Build.VERSION.SDK_INT >= 34) {

            getContext().registerReceiver(receiver, receiver.filter, 4);
        }
        else {

            getContext().registerReceiver(receiver, receiver.filter);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        /* Dodanie do menu pozycji wyboru okresu i zaznaczenie wybranego okresu. */

        inflater.inflate(R.menu.agenda_menu, menu);

        periodMenuItem = menu.findItem(R.id.menu_item_period_format);
        // After recreation this shows the restored range, including a custom one.
        periodMenuItem.setTitle(period.toString());

        // On a first start this checks today. After recreation it checks the saved item, so the
        // checkmark and the range stay in step.
        menu.findItem(selectedPeriod).setChecked(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

        View rootView = super.onCreateView(inflater, container, state);

        emptyView.setText(R.string.empty_agenda);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_calendar_clock_96dp, 0, 0);

        // swipeHelper is created in onCreate, which runs before this view is built.
        new ItemTouchHelper(swipeHelper).attachToRecyclerView(list);

        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Pairs with the registration in onCreate. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getContext().unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_item_period_today:
            case R.id.menu_item_period_tomorrow:
            case R.id.menu_item_period_week:
            case R.id.menu_item_period_next_week:
            case R.id.menu_item_period_month:
            case R.id.menu_item_period_custom:
            case R.id.menu_item_period_unspecified: {

                // Choosing the period that is already checked returns early, so picking today
                // twice neither recomputes the range nor restarts the loader.
                if (item.isChecked()) {
                    return true;
                }
                // The item is checked before applyPeriod, also for custom, whose range only
                // changes once both date pickers are confirmed.
                item.setChecked(true);

                applyPeriod(item.getItemId());
                return true;
            }
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView v, RecyclerView.ViewHolder holder) {

        // The long-pressed row becomes the marked row only when the selection helper takes the
        // event.
        if (selectionHelper.handleLongClick(holder)) {
            adapter.setMark(holder.getItemId());
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int id, String[] permissions, int[] results) {

        switch (id) {
            case 2: {

                // A granted camera permission calls openCamera again, which now passes its check.
                // An empty results array, as for an interrupted request, counts as denied.
                if (results.length > 0 && results[0] == 0) {

                    openCamera();
                }
                else {

                    Snackbar.make(rootView, R.string.toast_no_permission_camera, Snackbar.LENGTH_LONG)
                            .setAction(R.string.button_settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The Snackbar action opens this app's system details page,
                                    // where the permission can be granted by hand.
                                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                            Uri.fromParts("package", getContext().getPackageName(), null));

                                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                                    if (IntentFactory.isIntentAvailable(getContext(), intent)) {

                                        startActivity(intent);
                                    }
                                }
                            })
                            .show();
                }
                break;
            }
            default: super.onRequestPermissionsResult(id, permissions, results);
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

        super.onDestroyActionMode(mode);

        swipeHelper.setSwipeEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The keys must match those read in onCreate, or the range and checkmark are lost on
        // recreation.
        outState.putParcelable("esale:period", period);
        outState.putInt("esale:selectedPeriod", selectedPeriod);
    }

    @Override
    protected String getTableName() {
        // Table the base list reads from. getPredefinedFilters builds its conditions on the same
        // name.
        return "plan";
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_item_details: {

                openDetails(adapter.getSelectedId());
                // Details ends the action mode at once. Reset and remove keep it open until their
                // confirmation is accepted in onDialogClosed, which ends it then.
                mode.finish();
                return true;
            }
            case R.id.menu_item_realize_undo: {

               confirmReset(adapter.getSelectedIds());
                return true;
            }
            case R.id.menu_item_remove: {

                confirmRemove(adapter.getSelectedIds());
                return true;
            }
            default: return super.onActionItemClicked(mode, item);
        }
    }

    @Override
    public void onItemClick(RecyclerView v, RecyclerView.ViewHolder holder) {

        /*
         * Jeśli zdarzenie zostało przechwycone przez tryb zaznaczania, kontynuacja metody
         * jest zbędna.
         */

        if (selectionHelper.handleClick(holder)) {
            return;
        }

        adapter.setMark(holder.getItemId());
        // The activated id must be set before realizeAgenda. onActivityResult, the fallback in
        // contactClient and the summary all read it after an external activity returns.
        realizeAgenda(holder.getItemId());
    }

    @Override
    public void onListItemClick(DialogFragment parent, AdapterView<?> adapter, View view, int position, long id) {

        String dialogTag = parent.getTag();

        switch (dialogTag) {
            case "dialog:transaction": {

                Bundle args = parent.getArguments();

                // The row is a DocumentType from the DocumentTypeAdapter that configureDialog set.
                // The client id comes back from the arguments that startTransaction stored.
                DocumentType type = (DocumentType) adapter.getItemAtPosition(position);
                String clientId = args.getString("clientId");

                // The choice dialog is dismissed before TransactionActivity starts, so it is not
                // left open behind it.
                parent.dismiss();
                openTransactionActivity(clientId, type);
                break;
            }
            default: super.onListItemClick(parent, adapter, view, position, id);
        }
    }

    /**
     * Adds the period condition only when ignoreDefaults is true and a period is set. For a
     * one-day range both bounds use the same day, from 00:00:00 to 23:59:59. Rows with a NULL
     * datarozpoczecia also match the condition.
     */
    @Override
    protected ArrayList<String> ensureConstraintList(boolean ignoreDefaults) {

        ArrayList<String> constraints = super.ensureConstraintList(ignoreDefaults);

        /* Ograniczenie listy do wpisów z wybranego okresu, jeśli okres jest określony. */

        if (ignoreDefaults) {

            if (!this.period.equals(DateRange.UNSPECIFIED)) {

                constraints.add("datarozpoczecia IS NULL OR datarozpoczecia  BETWEEN '"
                        + DateFormats.formatDate(this.period.getStart(), "yyyy-MM-dd") + " 00:00:00' AND '"
                        + DateFormats.formatDate(this.period.getEnd(), "yyyy-MM-dd") + " 23:59:59'");
            }
        }

        return constraints;
    }

    /**
     * Sets titles, buttons and listeners on each dialog by its tag. Every value comes from the
     * dialog arguments or from fields, so a dialog is configured from its tag alone.
     */
    @Override
    public void configureDialog(DialogFragment dialog) {

        String dialogTag = dialog.getTag();

        switch (dialogTag) {
            case "dialog:transaction": {

                // startTransaction put an ArrayList of DocumentType under "types", so this
                // unchecked cast gets back the same element type.
                ArrayList<DocumentType> types = (ArrayList<DocumentType>) dialog.getArguments().getSerializable("types");
                DocumentTypeAdapter adapter = new DocumentTypeAdapter(R.layout.listitem_single, types, true);

                ((ListDialog) dialog).setTitle(R.string.title_select_doc_type);
                ((ListDialog) dialog).setCancelable(true);
                ((ListDialog) dialog).setListener(this);
                ((ListDialog) dialog).setAdapter(adapter);
                break;
            }
            case "dialog:realizeAgenda": {

                ((RealizeDialog) dialog).setTitle(R.string.title_agenda_realization);
                ((RealizeDialog) dialog).setCancelable(true);
                ((RealizeDialog) dialog).setListener(this);
                break;
            }
            case "dialog:edit": {

                /* Definiowanie wyglądu okna dialogowego. */

                ((ConfirmDialog) dialog).setTitle(R.string.title_question);
                ((ConfirmDialog) dialog).setMessage(R.string.message_agenda_edit);
                ((ConfirmDialog) dialog).setDefaultButton(-2);
                ((ConfirmDialog) dialog).setPositiveButton(R.string.button_yes);
                ((ConfirmDialog) dialog).setNegativeButton(R.string.button_no);
                ((ConfirmDialog) dialog).setCancelable(true);
                ((ConfirmDialog) dialog).setListener(this);
                break;
            }
            case "dialog:summary": {

                ((SummaryDialog) dialog).setTitle(R.string.title_agenda_summary);
                ((SummaryDialog) dialog).setCancelable(true);
                ((SummaryDialog) dialog).setListener(this);
                break;
            }
            case "dialog:remove": {

                /* Definiowanie wyglądu okna dialogowego. */

                ((ConfirmDialog) dialog).setTitle(R.string.title_question);
                ((ConfirmDialog) dialog).setMessage(R.string.message_agenda_removal);
                ((ConfirmDialog) dialog).setDefaultButton(-2);
                ((ConfirmDialog) dialog).setPositiveButton(R.string.button_yes);
                ((ConfirmDialog) dialog).setNegativeButton(R.string.button_no);
                ((ConfirmDialog) dialog).setCancelable(true);
                ((ConfirmDialog) dialog).setListener(this);
                break;
            }
            case "dialog:reset": {

                /*  Definiowanie wyglądu okna dialogowego. */

                ((ConfirmDialog) dialog).setTitle(R.string.title_question);
                ((ConfirmDialog) dialog).setMessage(R.string.message_agenda_reset);
                ((ConfirmDialog) dialog).setDefaultButton(-2);
                ((ConfirmDialog) dialog).setPositiveButton(R.string.button_yes);
                ((ConfirmDialog) dialog).setNegativeButton(R.string.button_no);
                ((ConfirmDialog) dialog).setCancelable(true);
                ((ConfirmDialog) dialog).setListener(this);
                break;
            }
            case "dialog:startDate": {

                // Start picker: today is preselected when the period has no start bound. A start
                // stored in the arguments, which is present when the end picker was cancelled,
                // takes precedence. No day before today can be chosen.
                Date startDate = this.period.getStart();

                if (DateRange.UNBOUNDED_START.equals(startDate)) {
                    startDate = new Date();
                }

                Bundle args = dialog.getArguments();
                Date selectedDate = startDate;

                if (args != null && args.containsKey("startDate")) {
                    selectedDate = (Date) args.getSerializable("startDate");
                }

                ((DatePickerDialog) dialog).setTitle(R.string.title_select_period_start);
                ((DatePickerDialog) dialog).setMinDate(new Date());
                ((DatePickerDialog) dialog).setDate(selectedDate);
                ((DatePickerDialog) dialog).setCancelable(true);
                ((DatePickerDialog) dialog).setListener(this);
                break;
            }
            case "dialog:endDate": {

                // End picker: preselects the period's end, or today when it is unbounded. It
                // allows no day before the chosen start, and without a start in the arguments the
                // minimum is today.
                Date endDate = this.period.getEnd();

                if (DateRange.UNBOUNDED_END.equals(endDate)) {
                    endDate = new Date();
                }

                Bundle args = dialog.getArguments();
                Date startDate = new Date();

                if (args != null && args.containsKey("startDate")) {
                    startDate = (Date) args.getSerializable("startDate");
                }

                ((DatePickerDialog) dialog).setTitle(R.string.title_select_period_end);
                ((DatePickerDialog) dialog).setMinDate(startDate);
                ((DatePickerDialog) dialog).setDate(endDate);
                ((DatePickerDialog) dialog).setCancelable(true);
                ((DatePickerDialog) dialog).setListener(this);
                break;
            }
            default: super.configureDialog(dialog);
        }
    }

    @Override
    protected SqlCondition[] getPredefinedFilters() {

        // Two predefined filters, both on plan.status with the value "1", each with its own label
        // resource. They differ only in the fourth argument.
        SqlCondition condition1 = new SqlCondition(getTableName(), "status", "1", 0, 1, R.string.filter_PLAN_1);
        SqlCondition condition2 = new SqlCondition(getTableName(), "status", "1", 1, 1, R.string.filter_PLAN_2);

        return new SqlCondition[]{condition1, condition2};
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        super.onCreateActionMode(mode, menu);

        mode.getMenuInflater()
                .inflate(R.menu.agenda_context_menu, menu);

        // Swiping stays off while the action mode is active and is turned back on in onDestroyActionMode.
        swipeHelper.setSwipeEnabled(false);
        return true;
    }

    /**
     * Answers each dialog by its tag. Every branch dismisses its own dialog, and a non-positive
     * button ends the flow, except for the end picker, which reopens the start picker.
     */
    @Override
    public void onDialogClosed(DialogFragment dialog, int which) {

        String dialogTag = dialog.getTag();

        switch (dialogTag) {
            case "dialog:realizeAgenda": {

                /* Jeśli okno dialogowe zostało anulowane, zakończenie metody. */

                if (which != DialogInterface.BUTTON_POSITIVE) {

                    dialog.dismiss();
                    break;
                }

                /* Pobranie id realizowanego wpisu i wywołanie metody startowej. */

                long id = dialog.getArguments().getLong("id");

                dialog.dismiss();
                // Realize and edit end the same way: the entry's task is run through handleTask,
                // with the id that realizeAgenda stored in the arguments.
                handleTask(id);
                break;
            }
            case "dialog:edit": {

                /* Jeśli okno dialogowe zostało anulowane, zakończenie metody. */

                if (which != DialogInterface.BUTTON_POSITIVE) {

                    dialog.dismiss();
                    break;
                }

                /*
                 * Jeśli operator zaakceptował edycję wpisu, odczytanie id wpisu i przekazanie
                 * go metodzie startowej.
                 */

                long id = dialog.getArguments().getLong("id");

                dialog.dismiss();
                handleTask(id);
                break;
            }
            case "dialog:remove": {

                /* Jeśli okno dialogowe zostało anulowane, zakończenie metody. */

                if (which != DialogInterface.BUTTON_POSITIVE) {

                    dialog.dismiss();
                    break;
                }

                /* Pobranie id wybranych rekordów i wywołanie metody startowej. */

                long[] ids = dialog.getArguments().getLongArray("ids");

                dialog.dismiss();

                // A removal started by a swipe has no action mode, because swiping is off while
                // one is active, so the null check is needed before finish.
                ActionMode actionMode = selectionHelper.getActionMode();

                if (actionMode != null) {
                    actionMode.finish();
                }

                removeAgenda(ids);
                break;
            }
            case "dialog:reset": {

                /* Jeśli okno dialogowe zostało anulowane, zakończenie metody. */

                if (which != DialogInterface.BUTTON_POSITIVE) {

                    dialog.dismiss();
                    break;
                }

                /* Pobranie id wybranych rekordów i wywołanie metody startowej. */

                long[] ids = dialog.getArguments().getLongArray("ids");

                dialog.dismiss();

                ActionMode actionMode = selectionHelper.getActionMode();

                if (actionMode != null) {
                    actionMode.finish();
                }

                resetAgenda(ids);
                break;
            }
            case "dialog:startDate": {

                /* Jeśli okno dialogowe zostało anulowane, zakończenie metody. */

                if (which != DialogInterface.BUTTON_POSITIVE) {

                    dialog.dismiss();
                    break;
                }

                /* Pobranie daty zaznaczonej przez operatora oraz zamknięcie okna dialogowego. */

                Date startDate = ((DatePickerDialog) dialog).getDate();

                dialog.dismiss();

                /*
                 * Zapisanie w obiekcie bundle wybranej daty i wywołanie okna dialogowego
                 * odpowiedzialnego za wybór daty zakończenia zakresu.
                 */

                Bundle data = new Bundle(1);
                // The chosen start goes to the end picker in its arguments. If that picker is
                // cancelled, the same arguments go to a new start picker, which then preselects
                // this date.
                data.putSerializable("startDate", startDate);

                DatePickerDialog picker = new DatePickerDialog();
                picker.setArguments(data);
                picker.show(getChildFragmentManager(), "dialog:endDate");
                break;
            }
            case "dialog:endDate": {

                /*
                 * Jeśli okno dialogowe zostało anulowane, ponowne wyświetlenie okna wyboru daty
                 * rozpoczęcia.
                 */

                if (which != DialogInterface.BUTTON_POSITIVE) {

                    dialog.dismiss();

                    DatePickerDialog picker = new DatePickerDialog();
                    picker.setArguments(dialog.getArguments());
                    picker.show(getChildFragmentManager(), "dialog:startDate");

                    break;
                }

                /* Pobranie daty przekazanej przez operatora z okna dialogowego. */

                Date startDate = (Date) dialog.getArguments().getSerializable("startDate");
                Date endDate = ((DatePickerDialog) dialog).getDate();

                /*
                 * Jeśli data zakończenia poprzedza datę rozpoczęcia, zamiana dat miejscami.
                 */

                if (endDate.before(startDate)) {

                    Date date = startDate;

                    startDate = endDate;
                    endDate = date;
                }

                /* Zapisanie ustawień nowo zdefiniowanego okresu i odświeżenie listy. */

                dialog.dismiss();
                // selectedPeriod already holds the custom id from onOptionsItemSelected, so
                // onDateChanged leaves this range alone.
                this.period = new DateRange(startDate, endDate);

                periodMenuItem.setTitle(this.period.toString());
                restartLoader(true);
                break;
            }
            case "dialog:summary": {

                /* Jeśli okno dialogowe zostało anulowane, zakończenie metody. */

                if (which != DialogInterface.BUTTON_POSITIVE) {

                    dialog.dismiss();
                    break;
                }

                /* Pobranie z okna dialogowego komentarza i id wpisu. */

                String comment = ((SummaryDialog) dialog).getComment();
                // The id comes from the dialog object, where showSummary put it with setAgendaId.
                long agendaId = ((SummaryDialog) dialog).getAgendaId();

                dialog.dismiss();

                /* Zapisanie danych wprowadzonych przez operatora i uaktualnienie bazy danych. */

                PlanEntry agenda = database.getAgendaByRowId(agendaId);
                // The summary marks the entry realized and stores the comment. An existing
                // realizedDate, for example the one written in onActivityResult, is kept.
                agenda.status = 1;
                agenda.comment = comment;

                /* Jeśli wpis nie zawiera daty wykonania, przypisanie bieżącej daty. */

                if (agenda.realizedDate == null) {
                    agenda.realizedDate = new Date();
                }

                // saveAgenda writes the whole loaded entry back. Its rowId is then used to notify
                // the list.
                database.saveAgenda(agenda);
                database.notifyRows("plan", new long[]{agenda.rowId});
                break;
            }
            default: super.onDialogClosed(dialog, which);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {

        // The swiped row is redrawn at its position first, so it shows again while the removal is
        // only being confirmed. If the operator answers No, it stays in place.
        adapter.notifyItemChanged(holder.getAdapterPosition());
        confirmRemove(holder.getItemId());
    }

    @Override
    public void onDateChanged() {

        // Only periods relative to today are recomputed when the day changes; custom and
        // unspecified ranges stay as set. Example: with tomorrow selected, after midnight the
        // range moves one day forward.
        switch (selectedPeriod) {
            case R.id.menu_item_period_today:
            case R.id.menu_item_period_tomorrow:
            case R.id.menu_item_period_week:
            case R.id.menu_item_period_next_week:
            case R.id.menu_item_period_month: {

                applyPeriod(selectedPeriod);
                break;
            }
        }
    }

}
