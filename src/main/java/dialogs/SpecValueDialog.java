/*
 * Lets the user add, change or remove the cash paid against one settlement document inside the
 * document being edited, which it gets from the hosting activity's controller. Either setAccount
 * (start a new payment for a document) or setSettlement (edit an existing payment) picks the
 * target, and refreshContent resolves the other half of that pair and fills the views. savePayment
 * checks the entered amount and adds, updates or removes the Settlement in the document's cash
 * payment list. When the document's status code is zero or more, it also writes the reservation
 * and status to the database, recalculates totals, notifies the session's observers and dismisses
 * the dialog. The note is edited in a child InputDialog, which is set up in configureDialog and
 * read back in onDialogClosed.
 */
package dialogs;

import activities.DetailsActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mayer.esale3.R;

import content.AppPreferences;
import content.ProfileConfig;
import data.AppDatabase;
import data.Document;
import data.DocumentController;
import data.Settlement;
import data.TransactionDocument;
import text.DigitsFilter;
import text.NumberMask;
import ui.ViewUtils;
import app.util.NumberFormatter;
import app.util.PriceMath;
import app.util.Values;
import widget.Toaster;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Currency;

/**
 * Dialog dodawania lub edycji rozliczenia dokumentu.
 */
public final class SpecValueDialog extends BaseDialogFragment implements View.OnClickListener,
    TextView.OnEditorActionListener, Toolbar.OnMenuItemClickListener, DialogResultListener {
  /** Kontroler sesji edycji dokumentu. */
  private DocumentController session;
  /** Baza danych aplikacji. */
  private AppDatabase dataStore;
  /** Opcje uprawnienia do akcji dokumentu. */
  private ProfileConfig flags;
  /** Preferencje aplikacji. */
  private AppPreferences currencySettings;

  /** Edytowany dokument. */
  private TransactionDocument document;
  /**
   * Dokument rozliczenia.
   */
  private Document account;

  /** Edytowane rozliczenie. */
  private Settlement settlement;

  /**
   * Note for the payment: taken from an existing payment's label, replaced from the comments
   * dialog, and written to settlement.label only when the payment is saved, where empty text
   * becomes null.
   */
  private String comments;
  /**
   * Pasek narzędzi.
   */
  private Toolbar toolbar;
  /** Tytuł okna. */
  private TextView titleText;
  /**
   * Kontener tytułu. Kliknięcie otwiera szczegóły rozliczanego dokumentu.
   */
  private View titleContainer;

  /**
   * Identyfikator obiektu rozliczanego.
   */
  private TextView idText;
  /**
   * Typ obiektu rozliczanego.
   */
  private TextView typeText;
  /**
   * Formatowana kwota do zapłaty rozliczanego obiektu.
   */
  private TextView amountText;
  /**
   * Edytor wpłaconej sumy.
   */
  private EditText paidEdit;
  /**
   * Etykieta edytora sumy wpłaconej.
   */
  private TextView paidLabelText;
  private TextView initialLabelText;
  /**
   * Początkowa wartość rozliczanej należności lub zobowiązania.
   */
  private TextView initialValueText;
  /**
   * Data wystawienia obiektu rozliczanego.
   */
  private TextView issueDateText;
  /** Data płatności. */
  private TextView paymentDateText;

  /**
   * Currency printed after the amount due, taken from the preference locale in onCreate.
   */
  private Currency currency;
  private NumberFormatter formatter;

  /**
   * Public no-argument constructor, which the framework needs to re-create the fragment after
   * process or configuration changes.
   */
  public SpecValueDialog() {
  }

  /**
   * With a settlement set, its document is reloaded from the database by receivableRowId. With
   * only an account set, the document's cash payments are searched for one whose receivableRowId
   * equals account.id, so a document already paid in this document is edited rather than paid a
   * second time. All views must already be bound.
   */
  private void refreshContent() {
    if (settlement != null) {
      account = dataStore.getSettlementByRowId(settlement.receivableRowId);
    } else if (account != null) {
      ArrayList<Settlement> payments = document.getCashPayments();

      if (payments != null) {
        for (Settlement payment : payments) {
          if (payment.receivableRowId == account.id) {
            settlement = payment;
            comments = payment.label;
            break;
          }
        }
      }
    }

    toolbar.setTitle(settlement != null ? R.string.title_edit_settlement :
        R.string.title_add_settlement);

    // Only layouts that have a separate title container show the title there as well.
    if (titleText != null) {
      titleText.setText(toolbar.getTitle());
    }

    // The paid field defaults to the existing payment's amount, or else to the full amount due.
    // For example, amountDue -80.5 shows 80.50, because the sign is dropped.
    if (settlement != null) {
      paidEdit.setText(formatter.format("%.2f",
          PriceMath.roundToCents(settlement.amount)));
    } else if (account != null) {
      paidEdit.setText(formatter.format("%.2f",
          PriceMath.roundToCents(Math.abs(account.amountDue))));
    } else {
      paidEdit.setText(null);
    }

    // Without a title container, the document number goes to the toolbar subtitle and the type is
    // not shown.
    if (account != null) {
      if (titleContainer != null) {
        idText.setText(String.valueOf(account.number));
        typeText.setText(account.type);
      } else {
        toolbar.setSubtitle(String.valueOf(account.number));
      }

      amountText.setText(formatter.format("%.2f %s",
          PriceMath.roundToCents(Math.abs(account.amountDue)), currency));

      // When the payment has a reserved due amount, that amount is added on a new line under the
      // paid label.
      if (settlement != null && settlement.dueAmount > 0d) {
        paidLabelText.setText(paidLabelText.getText() + "\n" + formatter.format(
            "%.2f", PriceMath.roundToCents(Math.abs(settlement.dueAmount)))
        );
      }

      initialValueText.setText(formatter.format("%.2f",
          PriceMath.roundToCents(
              Math.abs(account.initialValue))));
      // Dates use the medium style of the preference locale, not the device locale.
      DateFormat fmt = DateFormat.getDateInstance(DateFormat.MEDIUM,
          currencySettings.getLocale());

      if (account.issueDate != null) {
        issueDateText.setText(fmt.format(account.issueDate));
      } else {
        issueDateText.setText(null);
      }

      if (account.paymentDate != null) {
        paymentDateText.setText(fmt.format(account.paymentDate));
      } else {
        paymentDateText.setText(null);
      }
    } else {
      if (titleContainer != null) {
        idText.setText(null);
        typeText.setText(null);
      } else {
        toolbar.setSubtitle(null);
      }

      amountText.setText(null);
      initialValueText.setText(null);
      issueDateText.setText(null);
      paymentDateText.setText(null);
    }
  }

  /** Otwiera widok szczegółów rozliczanego dokumentu. */
  private void openDetails() {
    if (account == null) {
      return;
    }

    // Details are opened only while the fragment is resumed, so clicks that arrive during pausing
    // or teardown start no activity.
    if (!isResumed()) {
      return;
    }

    // The document id travels in a nested bundle under the data extra, and the details extra
    // selects which details view DetailsActivity shows.
    Bundle args = new Bundle(1);
    args.putLong("esale:ID", account.id);
    Intent i = new Intent(getContext(), DetailsActivity.class);
    i.putExtra("com.mayer.esale3.extra.DETAILS", 7);
    i.putExtra("com.mayer.esale3.extra.DATA", args);
    startActivity(i);
  }

  /**
   * Waliduje i zapisuje płatność.
   */
  private void savePayment() {
    // The document must already have a cash payment list; if it has none, the exception propagates
    // out of the click, menu or editor handler that called this.
    ArrayList<Settlement> payments = document.getCashPayments();

    if (payments == null) {
      throw new IllegalStateException("Document has no settlements");
    }

    // Accepted range is 0 to abs(account.amountDue), where account is the one resolved in
    // refreshContent. For example, with amountDue -200, 250 is rejected with a toast and focus
    // returns to the field, while 200 is accepted.
    double paid = Values.toDouble(paidEdit.getText());

    if (paid < 0d || paid > Math.abs(account.amountDue)) {
      paidEdit.requestFocus();
      Toaster.makeText(getContext(), R.string.toast_settlement_invalid_paid, Toast.LENGTH_LONG).show();
      return;
    }

    // A zero amount is refused for a new payment. For an existing payment without a positive
    // reservation, it removes that payment from the document.
    if (paid == 0d) {
      if (settlement == null) {
        // Nowe rozliczenie z zerową wpłatą jest nieprawidłowe
        paidEdit.requestFocus();
        Toaster.makeText(getContext(), R.string.toast_settlement_invalid_paid, Toast.LENGTH_LONG).show();
        return;
      }

      if (!(settlement.dueAmount > 0d)) {
        // Zerowa wpłata bez rezerwacji usuwa istniejące rozliczenie
        document.getCashPayments().remove(settlement);

        // A null status code counts as -1, so the database is touched only for documents with a
        // status code of zero or more.
        if (Values.firstNonNull(document.statusCode, -1) >= 0) {
          AppDatabase db = dataStore;
          db.setReservation(settlement.receivableRowId, settlement.dueAmount);
          settlement.status = (settlement.dueAmount > 0d) ? Integer.valueOf(2) : null;
          db.setReceivableStatus(settlement.receivableRowId, settlement.status);
        }

        document.recalculateTotals(flags);
        session.notifyObservers(null, 23);
        session.notifyObservers(null, 22);
        dismiss();
        return;
      }
    }

    if (TextUtils.isEmpty(comments)) {
      comments = null;
    }

    // This is captured before the settlement is created, since settlement is non-null afterwards.
    boolean insert = (settlement == null);

    if (insert) {
      settlement = new Settlement(document, account);
    }

    settlement.label = comments;
    settlement.amount = paid;

    if (insert) {
      // Dodaj do kolekcji wewnątrz dokumentu.
      payments.add(settlement);
    }

    if (Values.firstNonNull(document.statusCode, -1) >= 0) {
      // Uaktualnij bazę danych
      AppDatabase db = dataStore;
      db.setReservation(settlement.receivableRowId, settlement.dueAmount);
      // With a reservation, the status is 9 when the paid amount equals the reserved amount
      // exactly and 3 otherwise; without one it is 1. For example, dueAmount 50 with amount 50
      // gives 9, with amount 30 gives 3, and dueAmount 0 gives 1.
      settlement.status = (
          (settlement.dueAmount > 0d) ?
              ((settlement.amount == settlement.dueAmount) ? 9 : 3) : 1);
      db.setReceivableStatus(settlement.receivableRowId, settlement.status);
    }

    // Totals are recalculated after the list change and before observers are told, so they see the
    // new sums.
    document.recalculateTotals(flags);

    // Powiadom obserwatorów, aby odświeżyli swoją zawartość
    session.notifyObservers(null, 23);
    session.notifyObservers(null, 22);

    // Zamknij okno dialogowe
    dismiss();
  }

  /** Pokazuje okno edycji komentarza. */
  private void showCommentsDialog() {
    // The current note is passed in the arguments so configureDialog can prefill the input.
    Bundle args = new Bundle(1);
    args.putString("comments", comments);
    InputDialog dlg = new InputDialog();
    dlg.setArguments(args);
    // Input is enabled only when bit 0x2000 is set in the access type for the document's status
    // code; otherwise the note can only be viewed.
    dlg.setInputEnabled((flags.getAccessTypeIfUnset(document.statusCode)
        & 0x2000) != 0);
    dlg.show(getChildFragmentManager(), "dialog:comments");
  }

  /**
   * Ustawia dokument do rozliczenia.
   *
   * @param account Dokument rozliczenia
   */
  public void setAccount(Document account) {
    // Passing the same instance does nothing. Otherwise the payment and note are cleared so
    // refreshContent searches the payments for this document again. Views are refreshed now only
    // if they exist; onCreateView does it later otherwise.
    if (this.account == account) {
      return;
    }

    this.account = account;
    this.settlement = null;
    this.comments = null;

    if (getView() != null) {
      refreshContent();
    }
  }

  /**
   * Ustawia istniejące rozliczenie do edycji.
   *
   * @param settlement Istniejące rozliczenie
   */
  public void setSettlement(Settlement settlement) {
    // Clears the account so refreshContent reloads it from the database for this payment, and
    // takes the note from the payment's label.
    if (this.settlement == settlement) {
      return;
    }

    this.settlement = settlement;
    this.account = null;
    this.comments = (settlement != null) ? settlement.label : null;

    if (getView() != null) {
      refreshContent();
    }
  }

  @Override
  public void onListItemClick(DialogFragment fragment, AdapterView<?> parent, View view, int position,
      long id) {
    // NOT USED
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The host activity must implement ControllerHolder, or this cast fails. All session-derived
    // fields are set before super.onCreate runs.
    DocumentController.ControllerHolder holder = (DocumentController.ControllerHolder) getActivity();
    session = holder.getController();
    dataStore = session.getDatabase();
    flags = session.getSettings();
    currencySettings = session.getDataStore();
    document = session.getDocument();
    formatter = new NumberFormatter();
    // Currency.getInstance rejects locales without a supported country, so the preference locale
    // must carry one.
    currency = Currency.getInstance(currencySettings.getLocale());
    super.onCreate(savedInstanceState);

    // The account is restored only when there is no payment, since refreshContent reloads it from
    // the payment. The dialog style is set only on first creation because DialogFragment restores
    // it from its own saved state.
    if (savedInstanceState != null) {
      comments = savedInstanceState.getString("esale:comments");
      settlement = savedInstanceState.getParcelable("esale:settlement");

      if (settlement == null) {
        account = savedInstanceState.getParcelable("esale:account");
      }
    } else {
      // Styl okna dialogowego zmienia się w zależności od rozmiaru ekranu
      setStyle(STYLE_NORMAL, R.style.AppThemeOverlay_DialogWhenLarge);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_spec_value, container, false);
    toolbar = (Toolbar) view.findViewById(R.id.toolbar);
    idText = (TextView) view.findViewById(R.id.id);
    typeText = (TextView) view.findViewById(R.id.type);
    amountText = (TextView) view.findViewById(R.id.due);
    initialValueText = (TextView) view.findViewById(R.id.initial_value);
    issueDateText = (TextView) view.findViewById(R.id.issue_date);
    paymentDateText = (TextView) view.findViewById(R.id.payment_date);
    paidEdit = (EditText) view.findViewById(R.id.paid);
    titleContainer = view.findViewById(R.id.title);
    // The title text exists only when the layout has a title container.
    titleText = (titleContainer != null) ?
        (TextView) titleContainer.findViewById(R.id.action_bar_title) : null;
    toolbar.inflateMenu(R.menu.spec_value_menu);
    // The mask formats the amount views for the preference locale, while the digits filter
    // restricts what can be typed into the paid field.
    NumberMask numberMask = new NumberMask(currencySettings.getLocale());
    ViewUtils.addFilter(paidEdit, DigitsFilter.DEFAULT);
    paidEdit.setTransformationMethod(numberMask);
    amountText.setTransformationMethod(numberMask);
    initialValueText.setTransformationMethod(numberMask);
    paidLabelText = (TextView) view.findViewById(R.id.paid_label);
    initialLabelText = (TextView) view.findViewById(R.id.initial_value);
    // Runs after every view it touches is bound, including the paid label.
    refreshContent();
    paidEdit.requestFocus();
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    session = null;
  }

  @Override
  public void onDestroyView() {
    // Releases the views; the payment, document and note stay in fields, so a later view is
    // refilled from them.
    super.onDestroyView();
    toolbar.setNavigationOnClickListener(null);
    toolbar = null;

    if (titleContainer != null) {
      titleContainer.setOnClickListener(null);
      titleContainer = null;
    }

    typeText = null;
    idText = null;
    paidEdit.setOnEditorActionListener(null);
    paidEdit = null;
    amountText = null;
    initialValueText = null;
    issueDateText = null;
    paymentDateText = null;
    titleText = null;
    paidLabelText = null;
    initialLabelText = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("esale:comments", comments);
    outState.putParcelable("esale:settlement", settlement);
    // The account is stored even next to a payment but is read back only when no payment was
    // saved.
    outState.putParcelable("esale:account", account);
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // Listeners are attached here and removed in onDestroyView.
    toolbar.setOnMenuItemClickListener(this);

    // The title container exists only in some layouts, so its click listener is optional.
    if (titleContainer != null) {
      titleContainer.setOnClickListener(this);
    }

    paidEdit.setOnEditorActionListener(this);
  }

  @Override
  public void configureDialog(DialogFragment dialog) {
    // Only the comments dialog is configured. Its text is capped at 200 characters over 3 lines,
    // newlines and tabs are ignored, and the result comes back to onDialogClosed through
    // setListener(this).
    switch (dialog.getTag()) {
      case "dialog:comments": {
        String currentValue = dialog.getArguments().getString("comments");
        InputDialog commentDlg = (InputDialog) dialog;
        commentDlg.setTitle(R.string.title_description);
        commentDlg.setHintResource(R.string.hint_enter_description);
        commentDlg.setText(currentValue);
        commentDlg.setInputType(InputType.TYPE_CLASS_TEXT |
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        commentDlg.setIgnoredChars("\n\r\t");
        commentDlg.setCanceledOnTouchOutside(true);
        commentDlg.setListener(this);
        commentDlg.setMaxLength(200);
        commentDlg.setMaxLines(3);
        break;
      }
    }
  }

  @Override
  public void onClick(View view) {
    // Any clicked view other than the title saves the payment; the title opens the document
    // details.
    if (view.getId() != R.id.title) {
      savePayment();
    } else {
      openDetails();
    }
  }

  @Override
  public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    switch (actionId) {
      // For the Enter key, if the next view down is a text editor, returning false lets focus move
      // there. Otherwise the key is handled like Done and saves.
      case EditorInfo.IME_NULL: {
        final View nextView = view.focusSearch(View.FOCUS_DOWN);

        if (nextView != null && nextView.onCheckIsTextEditor()) {
          return false;
        }

        break;
      }

      case EditorInfo.IME_ACTION_DONE: {
        break;
      }

      default: {
        return false;
      }
    }

    // With a hardware key event, the save runs only on key up, so one press does not save twice. A
    // soft keyboard action arrives without an event and saves at once.
    if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
      savePayment();
    }

    return true;
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_item_save: {
        savePayment();
        return true;
      }

      case R.id.menu_item_note: {
        showCommentsDialog();
        return true;
      }
    }

    return false;
  }

  @Override
  public void onDialogClosed(DialogFragment fragment, int resultCode) {
    switch (fragment.getTag()) {
      case "dialog:comments": {
        // Both results close the input. Only OK replaces the note, which still reaches the payment
        // only when it is saved.
        if (resultCode != Activity.RESULT_OK) {
          fragment.dismiss();
        } else {
          fragment.dismiss();
          InputDialog dlg = (InputDialog) fragment;
          comments = dlg.getText();
        }

        break;
      }
    }
  }
}
