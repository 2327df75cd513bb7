package activities;

import adapter.DocumentPagerAdapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Toast;

import app.ActionModeActivity;
import app.BackupManager;

import com.mayer.esale3.R;

import files.CompanyNames;

import content.AppPreferences;
import content.IntentFactory;
import content.ProfileConfig;

import data.AppDatabase;
import data.BaseParcelable;
import data.DocumentController;
import data.DocumentItem;
import data.DocumentType;
import data.DocumentValidator;
import data.DocumentValidator.ValidationError;
import data.FragmentSpec;
import data.HistoryDocument;
import data.Merchandise;
import data.OrderLine;
import data.PaymentType;
import data.PriceSuggestion;
import data.TransactionDocument;

import dialogs.ConfirmDialog;
import dialogs.DialogResultListener;
import dialogs.InputDialog;
import dialogs.SignatureDialog;

import app.ui.ClientAccountsFragment;
import app.ui.ClientTurnoverFragment;
import app.ui.DocumentFragment;
import app.ui.DocumentHistoryFragment;
import app.ui.MerchandiseFragment;
import fragments.PromotionsFragment;
import fragments.SettlementsFragment;
import app.ui.TransactionAccountsFragment;
import app.ui.TransactionItemsFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;

import net.solsalio.ExchangeClient;

import print.PrintType;
import print.PrintingFragment;
import print.PrintingService;

import barcode.BarcodeFormat;
import barcode.BarcodeScanner;
import barcode.BarcodeScannerFactory;

import android.support.v7.view.ActionMode;

import ui.SelectionListener;
import ui.ViewUtils;

import app.util.Analytics;
import app.util.DateFormats;
import app.util.DialogHelper;
import app.util.FileLogger;
import app.util.LicenseManager;
import app.util.NumberFormatter;
import app.util.PhotoCapture;
import app.util.PriceMath;
import app.util.Values;

import widget.DrawerToggle;
import widget.ExtendedViewPager;

/**
 * <p>Activité de saisie de document.</p>
 */
public final class TransactionActivity extends ActionModeActivity implements
    ViewPager.OnPageChangeListener,
    BarcodeScanner.ScanListener,
    LocationListener,
    DialogResultListener,
    DocumentController.ControllerHolder,
    NavigationView.OnNavigationItemSelectedListener,
    PrintingFragment.PrintingCallback,
    ViewTreeObserver.OnGlobalLayoutListener,
    View.OnClickListener {

  // Composer la boîte de dialogue de confirmation d'annulation du document
  private void showAbortDialog() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    if (fragmentManager.findFragmentByTag("dialog:abort") != null)
      return;

    // Fermer l'activité si aucun document n'est chargé
    if (document == null) {
      supportFinishAfterTransition();
      return;
    }
    // Un document enregistré n'est annulable que si son type le permet
    if (Values.firstNonNull(document.statusCode, 1) >= 0) {
      // A null profileId counts as 1 here, so only a negative profile skips this rule. A saved
      // document whose type is not freely removable may be aborted only if its type is in the
      // last-removable set and it carries the type's last number. With last number 57, document 56
      // is refused and 57 is allowed.
      if (document.modifiedDate != null && !settings.getRemovableTypes().contains(document.docType)) {
        if (!settings.getStarredRemovableTypes().contains(document.docType)) {
          Snackbar.make(viewPager, R.string.toast_document_unremovable, Snackbar.LENGTH_LONG).show();
          return;
        }
        if (document.number != database.getConfigNumber(document.docType)) {
          Snackbar.make(viewPager, R.string.toast_document_unremovable, Snackbar.LENGTH_LONG).show();
          return;
        }
      }
    }

    // Composer les arguments
    Bundle args = new Bundle(1);
    // The abort dialog reads this flag to pick the edit or new-document wording. The positive
    // answer reads it again for the second confirmation.
    args.putBoolean("editMode", document.modifiedDate != null);

    ConfirmDialog dialog = new ConfirmDialog();
    dialog.setArguments(args);
    dialog.show(fragmentManager, "dialog:abort");
  }

  // Composer la boîte de dialogue de saisie de notes supplémentaires
  private void showNoteDialog() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    if (fragmentManager.findFragmentByTag("dialog:note") != null)
      return;

    // Composer les arguments
    Bundle args = new Bundle(1);
    args.putString("comments", document.comment);
    InputDialog dialog = new InputDialog();
    dialog.setArguments(args);
    // Bit 0x2000 in the profile's permissions makes the comments editable. Without it the dialog
    // still opens so the text can be read.
    dialog.setInputEnabled((settings.getAccessTypeIfUnset(document.statusCode) & 0x2000) != 0);
    dialog.show(fragmentManager, "dialog:note");
  }

  // Composer la boîte de dialogue de saisie de la signature électronique
  private void showSignatureDialog() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    if (fragmentManager.findFragmentByTag("dialog:signature") != null)
      return;

    Bundle args = new Bundle(2);
    args.putString("Type", "document");
    // The name type.number is the same key under which photos are deleted on abort, so both must
    // stay in step.
    args.putString("Name", document.docType + "." + document.number);
    SignatureDialog dialog = new SignatureDialog();
    dialog.setArguments(args);
    dialog.show(fragmentManager, "dialog:signature");
  }

  // Composer la boîte de dialogue de réinitialisation du numéro d'ordre des documents
  public void showNumerationResetDialog(boolean yearChanged) {
    // types stays null on a year change. The positive answer reads null as a year change, resets
    // all numbering and purges old reports. On a month change with no monthly-reset types nothing
    // is shown.
    HashSet<DocumentType> types = null;
    if (!yearChanged) {
      types = database.getEnabledDocumentTypes();
      if (types == null || types.isEmpty())
        return;
    }

    // Composer les arguments
    Bundle args = new Bundle(2);
    args.putSerializable("types", types);
    args.putBoolean("yearChanged", yearChanged);

    ConfirmDialog dialog = new ConfirmDialog();
    dialog.setArguments(args);

    // Selon la licence, appliquer la réinitialisation sans confirmation
    if (LicenseManager.getInstance().isType(66)) {
      // With licence type 66 the positive answer is applied without asking. The arguments must
      // already be set, because onDialogClosed reads "types" from them even though the dialog is
      // never shown.
      onDialogClosed(dialog, DialogInterface.BUTTON_POSITIVE);
    } else {
      dialog.show(getSupportFragmentManager(), "dialog:numerationReset");
    }
  }

  // Vérifier si une nouvelle année ou un nouveau mois a commencé
  private void checkNumerationYear() {
    // Récupérer la date du dernier document
    String rowDate = database.queryString("SELECT wartosc FROM admin WHERE klucz = ?", "last_document");
    if (rowDate == null || rowDate.length() == 0)
      return;

    Calendar calendar = Calendar.getInstance();
    Calendar lastRowCalendar = Calendar.getInstance();
    lastRowCalendar.setTime(DateFormats.parseDateWith(rowDate, "yyyy-MM-dd HH:mm:ss"));

    // Vérifier les parties de date séparément
    boolean yearChanged = calendar.get(Calendar.YEAR) != lastRowCalendar.get(Calendar.YEAR);
    // Year and month are compared separately so the same month in another year still counts.
    // January of year N against January of year N+1 gives yearChanged true and monthChanged false,
    // and the year branch wins.
    boolean monthChanged = calendar.get(Calendar.MONTH) != lastRowCalendar.get(Calendar.MONTH);
    if (yearChanged || monthChanged)
      showNumerationResetDialog(yearChanged);
  }

  // Mettre à jour la date du document au jour courant
  private void updateDocumentDate() {
    // Les dates des documents en cours de modification ne changent pas
    if (document.modifiedDate != null)
      return;

    // Vérifier si une nouvelle journée a commencé
    long currentTime = System.currentTimeMillis();
    // Dividing by 86,400,000 ms gives whole days since the epoch in UTC, so the day changes at UTC
    // midnight, not local midnight. Timestamps 86,399,999 and 86,400,000 fall on days 0 and 1.
    if (document.createdDate.getTime() / 86400000L == currentTime / 86400000L)
      return;

    // Mettre à jour la date du document
    document.createdDate = new Date(currentTime);
    // Without an id only the in-memory date changes. Otherwise the controller writes it too.
    if (document.id == null)
      return;

    transactionManager.updateSettings(document, false);
  }

  // Fiscaliser le document
  private void printFiscal() {
    // Without a fiscal interface the document is neither fiscalized nor stored, and the editor
    // stays open.
    if (!printerManager.isInterfaceSet(PrintType.FISCAL)) {
      Snackbar.make(viewPager, R.string.toast_no_fiscalizer, Snackbar.LENGTH_LONG).show();
      return;
    }

    // Ajouter le fragment des opérations d'impression
    FragmentManager fragmentManager = getSupportFragmentManager();
    // The printing fragment is looked up by tag so an existing one is reused instead of
    // duplicated. It is attached before the service starts, so the completion callback has a
    // receiver.
    PrintingFragment fragment = (PrintingFragment)fragmentManager.findFragmentByTag("fragment:fiscal-printing-service");
    if (fragment == null) {
      fragment = new PrintingFragment();
      fragment.setCallback(this);
      fragmentManager.beginTransaction()
          .add(fragment, "fragment:fiscal-printing-service")
          .commitNow();
    }

    // Déclencher le service d'impression avec le document comme argument
    Intent intent = new Intent("esale.intent.action.printer.PRINT", null, this, PrintingService.class);
    intent.putExtra("esale.intent.extra.JOB_TITLE", document.id)
        .putExtra("esale.intent.extra.PRINTER_TYPE", PrintType.FISCAL)
        .putExtra("esale.intent.extra.COPIES", 1)
        .putExtra("esale.intent.extra.PRINTABLE", document)
        .putExtra("esale.intent.extra.FISCALIZATION", true);
    startService(intent);
  }

  // Obtenir la position géographique actuelle
  private void requestLocation(boolean prompt) {
    // Obtenir le gestionnaire de positionnement
    if (prompt) {
      // Only the prompting call obtains the location manager. The call with prompt false, made
      // after the permission grant, reuses the one stored here.
      locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
      if (locationManager == null)
        return;
    }

    // Interrompre si l'autorisation de positionnement n'est pas accordée
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      if (prompt) {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Request code 1 is what onRequestPermissionsResult matches to retry without prompting.
        ActivityCompat.requestPermissions(this, permissions, 1);
      }
      return;
    }

    // Utiliser la dernière position connue si elle date de moins de 10 minutes
    long referenceTime = System.currentTimeMillis();
    // Only enabled providers are tried, and the first fix no older than 600,000 ms (10 minutes)
    // wins. A fix from 540,000 ms ago is used; one from 660,000 ms ago is skipped.
    for (String provider : locationManager.getProviders(true)) {
      Location location = locationManager.getLastKnownLocation(provider);
      if (location != null && (referenceTime - location.getTime()) <= 600000L) {
        transactionManager.setProperty(21, location);
        break;
      }
    }
  }

  // Ouvrir l'écran de choix du document parmi l'historique
  private void openHistoryPicker() {
    // Interrompre si la licence ne le permet pas
    if (!LicenseManager.getInstance().hasFeature(512)) {
      Snackbar.make(viewPager, R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
      return;
    }

    // Interrompre si le document ne dispose d'aucune entité
    BaseParcelable party = transactionManager.getContractorParty();
    if (party == null) {
      Snackbar.make(viewPager, R.string.toast_no_selection_client, Snackbar.LENGTH_LONG).show();
      return;
    }

    // Récupérer le payeur si la fonction est activée
    BaseParcelable payerParty = transactionManager.getSecondaryParty();
    // The payer counts only when one is set and the matching setting is enabled.
    boolean hasPayer = payerParty != null && settings.isShowPayerHistory();

    // Interrompre si l'historique de documents est vide
    if (!database.hasHistoryForClient(party.id) && (!hasPayer || !database.hasHistoryForClient(payerParty.id))) {
      // This shows only when the client has no history and the payer is either ignored or has
      // none. The payer's history alone is enough to open the picker.
      Snackbar.make(viewPager, R.string.toast_no_history, Snackbar.LENGTH_LONG).show();
      return;
    }

    // Composer les arguments
    Bundle args = new Bundle(2);
    args.putString("esale:CLIENT_ID", party.id);
    if (hasPayer)
      args.putString("esale:PAYER_ID", payerParty.id);
    // Here a null profileId counts as -1, so the picker stays enabled. In the abort check a null
    // profileId counts as 1 instead.
    if (Values.firstNonNull(document.statusCode, -1) >= 0)
      args.putBoolean("esale:DISABLE_PICKER", true);

    // Déclencher l'activité de sélection de l'historique de documents
    Intent intent = new Intent(this, FragmentHostActivity.class);
    intent.putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", DocumentHistoryFragment.class.getName())
        .putExtra("com.mayer.esale3.extra.TITLE", R.string.title_history)
        .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:history-picker")
        .putExtra("com.mayer.esale3.extra.FRAGMENT_ARGS", args);
    // Request code 1 returns one history document in onActivityResult.
    startActivityForResult(intent, 1);
  }

  // Ouvrir l'écran de choix du chiffre d'affaires des articles
  private void openTurnoverPicker() {
    // Interrompre si la licence ne le permet pas
    if (!LicenseManager.getInstance().hasFeature(512)) {
      Snackbar.make(viewPager, R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
      return;
    }

    // Interrompre si le document ne dispose d'aucune entité
    BaseParcelable party = transactionManager.getContractorParty();
    if (party == null) {
      Snackbar.make(viewPager, R.string.toast_no_selection_client, Snackbar.LENGTH_LONG).show();
      return;
    }

    // Interrompre si l'historique de documents est vide
    if (!database.hasHistoryForClient(party.id)) {
      Snackbar.make(viewPager, R.string.toast_no_history, Snackbar.LENGTH_LONG).show();
      return;
    }

    // Composer les arguments
    Bundle args = new Bundle(2);
    args.putString("esale:CLIENT_ID", party.id);
    if (Values.firstNonNull(document.statusCode, -1) >= 0)
      args.putBoolean("esale:DISABLE_PICKER", true);

    // Déclencher l'activité de sélection du chiffre d'affaires
    Intent intent = new Intent(this, FragmentHostActivity.class);
    intent.putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", ClientTurnoverFragment.class.getName())
        .putExtra("com.mayer.esale3.extra.TITLE", R.string.title_turnover)
        .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:turnover-picker")
        .putExtra("com.mayer.esale3.extra.FRAGMENT_ARGS", args);
    // Request code 2 returns a list of turnover rows in onActivityResult.
    startActivityForResult(intent, 2);
  }

  // Ouvrir l'écran de solde comptes
  private void openAccountsPicker() {
    // Interrompre si la licence ne le permet pas
    if (!LicenseManager.getInstance().hasFeature(1024)) {
      Snackbar.make(viewPager, R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
      return;
    }

    // Interrompre si le document n'utilise pas les comptes
    if (document.hasNoAccounts()) {
      Snackbar.make(viewPager, R.string.toast_no_accounts, Snackbar.LENGTH_LONG).show();
      return;
    }

    // Interrompre si le document ne dispose d'aucune entité
    BaseParcelable party = transactionManager.getContractorParty();
    if (party == null) {
      Snackbar.make(viewPager, R.string.toast_no_selection_client, Snackbar.LENGTH_LONG).show();
      return;
    }

    // Récupérer le payeur si la fonction est activée
    BaseParcelable payerParty = transactionManager.getSecondaryParty();
    boolean hasPayer = payerParty != null && settings.isShowPayerAccounts();

    // Interrompre si les comptes sont vides
    if (!database.hasSettlementsForClient(party.id) && (!hasPayer || !database.hasSettlementsForClient(payerParty.id))) {
      Snackbar.make(viewPager, R.string.toast_no_accounts, Snackbar.LENGTH_LONG).show();
      return;
    }

    // Composer les arguments
    Bundle args = new Bundle(2);
    args.putString("esale:CLIENT_ID", party.id);
    if (hasPayer)
      args.putString("esale:PAYER_ID", payerParty.id);

    // Déclencher l'activité de solde comptes
    Intent intent = new Intent(this, FragmentHostActivity.class);
    intent.putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", ClientAccountsFragment.class.getName())
        .putExtra("com.mayer.esale3.extra.TITLE", R.string.title_accounts)
        .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:client-accounts")
        .putExtra("com.mayer.esale3.extra.FRAGMENT_ARGS", args);
    // The accounts screen returns nothing, so it is started without a result.
    startActivity(intent);
  }

  // Valider le document et composer la boîte de dialogue de confirmation d'enregistrement
  private void checkAndStore() {
    // Interrompre si une autre boîte de dialogue est déjà active
    FragmentManager fragmentManager = getSupportFragmentManager();
    // An open check or store dialog blocks a new one, so repeated taps on Save do not stack
    // dialogs.
    if (fragmentManager.findFragmentByTag("dialog:documentCheck") != null)
      return;
    if (fragmentManager.findFragmentByTag("dialog:store") != null)
      return;

    ArrayList<ValidationError> errors;

    // Vérifier si le document est correct
    DocumentValidator.ValidationResult result = documentChecker.validate(null, false);
    // A null validation result is treated as no errors and no warnings.
    if (result == null || result.errors.isEmpty()) {
      Bundle args = new Bundle(1);

      // Notifier si des avertissements ont été détectés
      if (result != null && !result.warnings.isEmpty()) {
        errors = result.warnings;
        // For the store dialog warnings go under "warnings". The check dialog reads "errors"
        // instead, so the key must follow the dialog tag.
        args.putSerializable("warnings", errors);
        args.putSerializable("type", document.docType);
      }

      // Composer les arguments et déclencher la boîte de dialogue de confirmation par l'utilisateur
      ConfirmDialog confirmDialog = new ConfirmDialog();
      confirmDialog.setArguments(args);
      confirmDialog.show(fragmentManager, "dialog:store");
      return;
    }

    // Préparer la boîte de dialogue de notification d'erreurs
    errors = result.errors;
    Bundle args = new Bundle(2);
    args.putSerializable("errors", errors);
    args.putSerializable("type", document.docType);
    ConfirmDialog errorsDialog = new ConfirmDialog();
    errorsDialog.setArguments(args);
    errorsDialog.show(fragmentManager, "dialog:documentCheck");
  }

  private void finishDocument() {
    // This guard stops the document from being stored a second time once the activity is already
    // finishing.
    if (isFinishing())
      return;

    // Ouvrir la transaction de la base de données
    database.beginTransaction();
    // result is assigned inside the try, so an exception there leaves before setResult is reached.
    Intent result;
    // Everything up to commitTransaction is one transaction. The finally block always ends it, so
    // the split documents are committed only when that call was reached.
    try {
      // Affecter le type final du document
      if (document.priceType != null)
        document.docType = document.priceType;

      // Enregistrer la date de finalisation
      document.approvedDate = new Date();

      // Marquer les documents ZA dont la valeur est inférieure au minimum
      if (document.docType == DocumentType.ZA) {
        // The final type is applied first, so this check and the split below use the type that
        // will be stored. The threshold is the larger of the exchange client minimum and the
        // settings minimum. With 50 and 80, a value of 79.99 sets flag 8 and 80 does not.
        // grossPricing decides whether the gross or the net value is compared.
        if (document.withoutVat) {
          if (document.grossAmount < Math.max(transactionManager.getExchangeClient().minOrderValue, settings.getMinOrderValue()))
            document.flags |= 8;
        } else {
          if (document.netAmount < Math.max(transactionManager.getExchangeClient().minOrderValue, settings.getMinOrderValue()))
            document.flags |= 8;
        }
      }

      // Préparer les documents à enregistrer
      TransactionDocument[] documents = transactionManager.splitDocument(document);
      // ids is parallel to documents. All row ids go back to the caller in the ROWID extra, one
      // per split document.
      long[] ids = new long[documents.length];

      if (document.modifiedDate != null)
        FileLogger.appendWorkLog("Document edit end; id = " + document.id + ", type = " + document.docType);

      // Un document modifié remplace sa ligne enregistrée, dont les effets sont d'abord annulés
      if (document.modifiedDate != null && document.rowId > 0)
        database.deleteDocument(document.rowId, settings);

      // Enregistrer les documents dans la base de données
      for (int i = 0; i < documents.length; i++) {
        TransactionDocument storedDocument = documents[i];

        ids[i] = database.saveDocument(storedDocument, settings);
        FileLogger.appendWorkLog("Document created; id = " + storedDocument.id + ", type = " + storedDocument.docType);
      }

      // Préparer l'intention du résultat de l'activité
      result = new Intent();
      result.putExtra("com.mayer.esale3.extra.ROWID", ids);
      result.putExtra("com.mayer.esale3.extra.DOCUMENT_TYPE", document.docType);

      // Supprimer le document source si la réalisation le demande
      Intent intent = getIntent();
      // The template id defaults to 0 here and is used only when TEMPLATE_REMOVE is set.
      long sourceDocumentId = intent.getLongExtra("com.mayer.esale3.extra.TEMPLATE_ID", 0L);
      if (intent.getBooleanExtra("com.mayer.esale3.extra.TEMPLATE_REMOVE", false)) {
        // The source's id and type are read before deletion because the row is gone afterwards.
        // They are needed only for the log line.
        String sourceDocumentUniqueId = database.queryString("SELECT id FROM dokumenty WHERE rowid = ?", sourceDocumentId);
        String sourceDocumentType = database.queryString("SELECT typ FROM dokumenty WHERE rowid = ?", sourceDocumentId);

        // Supprimer le document source
        if (database.deleteDocument(sourceDocumentId, settings))
          FileLogger.appendWorkLog("Document removed; id = " + sourceDocumentUniqueId + ", typ = " + sourceDocumentType + ", reason = REALIZATION");
      }

      // Valider la transaction
      database.commitTransaction();
      FileLogger.appendWorkLog("Document saved; id = " + document.id + ", type = " + document.docType);

    } finally {
      database.endTransaction();
    }
    // Listeners are notified only after the transaction has ended.
    database.notifyListeners();

    // Enregistrer la sauvegarde si l'option a été choisie
    if (printerManager.isAutoBackup()) {
      // The backup runs after the commit, so it contains the new documents.
      BackupManager backupManager = new BackupManager(this);
      backupManager.backup(0);
    }

    setResult(Activity.RESULT_OK, result);
    supportFinishAfterTransition();
  }

  // Valider manuellement le document actuel
  public boolean validateDocument() {
    // Valider le document selon les contrôles choisis
    LinkedHashSet<ValidationError> checks = new LinkedHashSet<>(8);
    // The set keeps each check once. Only these entity checks run here; the save path passes null
    // for the full validation.
    checks.add(ValidationError.ENTITY_BUYER_LOCK);
    checks.add(ValidationError.ENTITY_BUYER_TIN);
    checks.add(ValidationError.ENTITY_LOCK);
    checks.add(ValidationError.ENTITY_PAYER_LOCK);
    checks.add(ValidationError.ENTITY_TIN);
    checks.add(ValidationError.ENTITY_DEBT_LIMIT);
    checks.add(ValidationError.ENTITY_EXP_ACCOUNTS_LIMIT);
    checks.add(ValidationError.ENTITY_EXP_ACCOUNTS_TERM);
    DocumentValidator.ValidationResult result = documentChecker.validate(checks, false);
    if (result == null || result.errors.isEmpty()) {
      // Warnings alone also return false. They go under the "errors" key because the documentCheck
      // dialog reads only that key.
      if (result != null && !result.warnings.isEmpty()) {
        // Afficher la notification d'avertissements
        Bundle args = new Bundle(2);
        args.putSerializable("errors", result.warnings);
        args.putSerializable("type", document.docType);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "dialog:documentCheck");
        return false;
      }

      return true;
    }

    // Imposer le paiement comptant si la limite de crédit est dépassée
    if ((result.errors.contains(ValidationError.ENTITY_DEBT_LIMIT) ||
      result.errors.contains(ValidationError.ENTITY_EXP_ACCOUNTS_LIMIT) ||
      result.errors.contains(ValidationError.ENTITY_EXP_ACCOUNTS_TERM)) &&
      settings.getLimitControl() == 2) {
      // With debt-limit mode 2, an exceeded limit or overdue accounts switch payment to
      // PaymentType.G and set value 12 to 0. Listeners are told about both values, and two extra
      // entries are appended so the dialog lists the change. The method still returns false.
      transactionManager.setProperty(11, PaymentType.G);
      transactionManager.setProperty(12, 0);
      transactionManager.notifyObservers(null, 11);
      transactionManager.notifyObservers(null, 12);
      result.errors.add(ValidationError.EMPTY);
      result.errors.add(ValidationError.PAYMENT);
    }

    // Composer les arguments
    Bundle args = new Bundle(2);
    args.putSerializable("errors", result.errors);
    args.putSerializable("type", document.docType);

    // Afficher la boîte de dialogue de notification d'erreurs
    ConfirmDialog dialog = new ConfirmDialog();
    dialog.setArguments(args);
    dialog.show(getSupportFragmentManager(), "dialog:documentCheck");
    return false;
  }

  // Obtenir le lecteur de codes-barres
  public BarcodeScanner getBarcodeScanner() {
    // This is null for cash document types or when no scanner could be created.
    return fiscalDevice;
  }

  // Remplir le menu latéral du document
  public void populateMenu(Menu menu) {
    // Remplir le menu latéral avec les pages du document
    if (pagerAdapter.getCount() > 0) {
      // Each page's menu order is its page index. onNavigationItemSelected reads getOrder() back
      // as the pager position, and i(index) takes the menu item at the same position, so page
      // entries must stay first and in page order.
      ArrayList<FragmentSpec> fragments = pagerAdapter.getPages();
      for (int i = 0, size = fragments.size(); i < size; ++i) {
        FragmentSpec fragment = fragments.get(i);
        menu.add(R.id.menu_group_fragments, fragment.subtitleResId, i, fragment.titleResId)
            .setIcon(fragment.iconResId);
      }
      menu.setGroupCheckable(R.id.menu_group_fragments, true, true);
    }

    // Adapter l'interface utilisateur selon le type de document
    boolean hasHistory = document.docType.isSellingType();
    boolean hasTurnover = document.docType.isSellingType();

    // Obtenir l'information affectant l'affichage des comptes
    boolean isCashFreeForm = document.docType == DocumentType.KPS ||
      document.docType == DocumentType.KWS;
    // Accounts are offered for selling types and for the KPS and KWS types.
    boolean hasAccounts = hasTurnover || isCashFreeForm;

    menu.findItem(R.id.menu_item_history).setVisible(hasHistory);
    menu.findItem(R.id.menu_item_turnover).setVisible(hasTurnover);
    menu.findItem(R.id.menu_item_accounts).setVisible(hasAccounts);
  }

  // Interface ViewPager.OnPageChangeListener

  @Override
  public void onPageScrollStateChanged(int state) {
    // Focus returns to the pager when scrolling stops and is cleared while the user drags.
    switch (state) {
      case ViewPager.SCROLL_STATE_IDLE:
        viewPager.requestFocus();
        break;

      case ViewPager.SCROLL_STATE_DRAGGING:
        viewPager.clearFocus();
        break;
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent tag) {
    // Relayer l'événement clavier au lecteur de codes-barres
    if (fiscalDevice != null && fiscalDevice.isConnected() && fiscalDevice.isKeyboardMode()) {
      // In keyboard mode the scanner sees key events first. Only events it does not handle reach
      // normal dispatch.
      KeyEvent.Callback callback = (KeyEvent.Callback)fiscalDevice;
      if (callback != null) {
        if (tag.dispatch(callback, null, null))
          return true;
      }
    }

    // Appeler l'implémentation commune
    return super.dispatchKeyEvent(tag);
  }

  @Override
  public void onSupportActionModeFinished(ActionMode mode) {
    super.onSupportActionModeFinished(mode);

    // Une fois la sélection multiple terminée, libérer les interactions
    if (drawerLayout != null)
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    viewPager.setEnabled(true);
    navigationView.setEnabled(true);
  }

  @Override
  public void onScan(String tag, BarcodeFormat format, Bundle bundle) {
    // Transmettre le code lu au fragment actif s'il l'attend
    Fragment activeFragment = pagerAdapter.getCurrentFragment();
    // Scans are dropped when the current page does not listen for them.
    if (activeFragment instanceof BarcodeScanner.ScanListener)
      ((BarcodeScanner.ScanListener)activeFragment).onScan(tag, format, bundle);
  }

  @Override
  public void onPageSelected(int index) {
    // Sélectionner l'option correspondante dans le menu latéral
    toolbar.setTitle(pagerAdapter.getPageTitle(index));
    // This relies on the page entries occupying menu positions 0 to n-1 in page order.
    navigationView.setCheckedItem(navigationView.getMenu().getItem(index).getItemId());
  }

  @Override
  public void onPrintingFinished() {
    // This is called after the fiscal print. Flag 2 is set before finishDocument so the stored
    // documents carry it.
    FileLogger.appendWorkLog("Document fiscalized; id = " + document.id + ", type = " + document.docType);

    // Affecter le drapeau indiquant la fiscalisation du document
    document.flags |= 2;

    // Finir l'opération du document
    finishDocument();
  }

  @Override
  public void onSupportActionModeStarted(ActionMode mode) {
    super.onSupportActionModeStarted(mode);

    // Verrouiller les interactions pour éviter des changements durant la sélection multiple
    if (drawerLayout != null)
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    // Pages and drawer are locked while multi-select is active. onSupportActionModeFinished undoes
    // each step.
    viewPager.setEnabled(false);
    navigationView.setEnabled(false);
  }

  @Override
  public void configureDialog(DialogFragment dialog) {
    String tag = dialog.getTag();

    // Each case must match a tag passed to show(). An unknown tag leaves the dialog unconfigured.
    switch (tag) {
      // Afficher le résultat du contrôle du document
      case "dialog:documentCheck": {
        Bundle args = dialog.getArguments();
        ArrayList<ValidationError> errors = (ArrayList<ValidationError>)args.getSerializable("errors");
        DocumentType documentType = (DocumentType)args.getSerializable("type");

        // Former la liste des problèmes
        StringBuilder messageBuilder = null;
        // With no entries the message gets a null argument.
        if (errors != null && !errors.isEmpty()) {
          messageBuilder = new StringBuilder(60);
          Resources resources = getResources();
          for (ValidationError validationError : errors) {
            if (messageBuilder.length() > 0)
              messageBuilder.append('\n');
            messageBuilder.append("\u2022 ").append(validationError.getDescription(resources, documentType));
          }
        }

        // Composer la boîte de dialogue
        ConfirmDialog confirmDialog = (ConfirmDialog)dialog;
        confirmDialog.setTitle(R.string.title_document_check);
        confirmDialog.setMessage(R.string.message_document_errors, messageBuilder != null ? messageBuilder.toString() : null);
        confirmDialog.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
        confirmDialog.setPositiveButton(R.string.button_ok);
        confirmDialog.setCanceledOnTouchOutside(true);
        confirmDialog.setListener(this);
        break;
      }

      // Confirmer l'annulation du document en cours
      case "dialog:abort": {
        boolean editMode = dialog.getArguments().getBoolean("editMode");

        // Composer la boîte de dialogue de confirmation
        ConfirmDialog confirmDialog = (ConfirmDialog)dialog;
        confirmDialog.setTitle(R.string.title_question);
        confirmDialog.setMessage(editMode ? R.string.message_document_cancel_edit : R.string.message_document_cancel);
        confirmDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
        confirmDialog.setPositiveButton(R.string.button_yes);
        confirmDialog.setNegativeButton(R.string.button_no);
        confirmDialog.setCanceledOnTouchOutside(true);
        confirmDialog.setListener(this);
        break;
      }

      // Confirmer l'enregistrement
      case "dialog:store": {
        Bundle arguments = dialog.getArguments();
        ArrayList<ValidationError> warnings = (ArrayList<ValidationError>)arguments.getSerializable("warnings");
        DocumentType documentType = (DocumentType)arguments.getSerializable("type");

        // Former la liste des avertissements
        StringBuilder warningsBuilder = null;
        if (warnings != null && !warnings.isEmpty()) {
          warningsBuilder = new StringBuilder(60);
          for (ValidationError validationError : warnings) {
            if (warningsBuilder.length() > 0)
              warningsBuilder.append('\n');
            warningsBuilder.append("\u2022 ").append(validationError.getDescription(getResources(), documentType));
          }
        }

        // Composer la boîte de dialogue de confirmation
        ConfirmDialog confirmDialog = (ConfirmDialog)dialog;
        confirmDialog.setTitle(R.string.title_question);
        // With warnings, the message variant that lists them is used. Without warnings, the plain
        // one gets a null argument.
        confirmDialog.setMessage(warningsBuilder == null ? R.string.message_transaction_end : R.string.message_transaction_end_warn, warningsBuilder != null ? warningsBuilder.toString() : null);
        confirmDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
        confirmDialog.setPositiveButton(R.string.button_yes);
        confirmDialog.setNegativeButton(R.string.button_no);
        confirmDialog.setCanceledOnTouchOutside(true);
        confirmDialog.setListener(this);
        break;
      }

      // Saisir les commentaires
      case "dialog:note": {
        String comments = dialog.getArguments().getString("comments");
        InputDialog inputDialog = (InputDialog)dialog;
        inputDialog.setTitle(R.string.title_comments);
        inputDialog.setHintResource(R.string.hint_enter_comments);
        inputDialog.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        inputDialog.setText(comments);
        // Line breaks and tabs are filtered out, and the text is capped at 200 characters over 3
        // visible lines.
        inputDialog.setIgnoredChars("\n\r\t");
        inputDialog.setCanceledOnTouchOutside(true);
        inputDialog.setListener(this);
        inputDialog.setMaxLength(200);
        inputDialog.setMaxLines(3);
        break;
      }

      // Capturer la signature électronique
      case "dialog:signature": {
        SignatureDialog signatureDialog = (SignatureDialog)dialog;
        signatureDialog.setTitle(R.string.title_signature);
        signatureDialog.setListener(this);
        break;
      }

      // Réinitialiser le numéro d'ordre des documents
      case "dialog:numerationReset": {
        boolean yearChanged = dialog.getArguments().getBoolean("yearChanged");

        // Composer la boîte de dialogue de confirmation
        ConfirmDialog confirmDialog = (ConfirmDialog)dialog;
        confirmDialog.setTitle(R.string.title_question);
        // The neutral button opens the system date settings. Any answer other than Yes closes the
        // activity.
        confirmDialog.setMessage(yearChanged ? R.string.message_index_reset_new_year : R.string.message_index_reset_new_month);
        confirmDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
        confirmDialog.setPositiveButton(R.string.button_yes);
        confirmDialog.setNegativeButton(R.string.button_no);
        confirmDialog.setNeutralButton(R.string.button_settings);
        confirmDialog.setListener(this);
        confirmDialog.setCancelable(false);
        break;
      }
    }
  }

  @Override
  protected void onActivityResult(int type, int result, Intent data) {
    switch (type) {
      // Ajouter les articles d'un document de l'historique
      case 1: {
        if (result != Activity.RESULT_OK)
          break;

        // Récupérer le document de l'historique
        long rowId = data.getLongExtra("com.mayer.esale3.extra.ROWID", -1L);
        // -1 means no document was chosen. A linked document refuses added lines.
        if (rowId != -1L) {
          // Interdire la modification du document s'il est déjà lié
          if (document.hasLinkedIds()) {
            Snackbar.make(viewPager, R.string.toast_document_linked, Snackbar.LENGTH_LONG).show();
            break;
          }

          // Journaliser l'événement
          Bundle eventArgs = new Bundle(1);
          eventArgs.putString("document_type", String.valueOf(document.docType));
          Analytics.getInstance().logEvent("document_history", eventArgs);

          HistoryDocument historyDocument = database.getDocumentHistoryByRowId(rowId);
          int itemCount = transactionManager.addItemsByFilter(historyDocument);

          // Envoyer une notification et retourner
          String message = getResources().getQuantityString(R.plurals.toast_item_stored, itemCount, itemCount);
          Snackbar.make(viewPager, message, Snackbar.LENGTH_SHORT).show();
        }
        break;
      }

      // Ajouter les articles d'un autre document
      case 2: {
        if (result != Activity.RESULT_OK)
          break;

        // An empty or missing array adds nothing.
        long[] rowIds = data.getLongArrayExtra("com.mayer.esale3.extra.ROWID");
        if (rowIds != null && rowIds.length != 0) {
          // Interdire la modification du document s'il est déjà lié
          if (document.hasLinkedIds()) {
            Snackbar.make(viewPager, R.string.toast_document_linked, Snackbar.LENGTH_LONG).show();
            break;
          }

          // Journaliser l'événement
          Bundle eventArgs = new Bundle(1);
          eventArgs.putString("document_type", String.valueOf(document.docType));
          Analytics.getInstance().logEvent("document_history_turnover", eventArgs);

          // Limiter les quantités si le type de document l'exige
          boolean restrict = document.docType.isChangingQuantities(settings) && document.docType.hasLimitedQuantities(settings);
          // Quantities are restricted only when the type both changes and limits quantities.
          ArrayList<OrderLine> items = database.getItemsByRowIds(rowIds, restrict);
          int itemCount = transactionManager.addReservedItems(items);

          // Envoyer une notification et retourner
          String message = getResources().getQuantityString(R.plurals.toast_item_stored, itemCount, itemCount);
          Snackbar.make(viewPager, message, Snackbar.LENGTH_SHORT).show();
        }
        break;
      }

      default: {
        super.onActivityResult(type, result, data);
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Dépiler la pile de fragments si possible
    try {
      // Back first pops the fragment stack, then closes the drawer, then lets the base activity
      // handle it, and only then asks to abort. The first step can throw IllegalStateException;
      // Back then falls through to the next step.
      if (getSupportFragmentManager().popBackStackImmediate())
        return;
    } catch (IllegalStateException ignored) {
     // Ignorer l'état invalide du gestionnaire de fragments
    }

    // Si l'écran latéral est affiché, le masquer et interrompre l'opération
    if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
      drawerLayout.closeDrawer(Gravity.START);
      return;
    }

    // Laisser l'activité de base traiter le retour
    if (handleBackPressed())
      return;

    // Demander la confirmation de l'annulation
    showAbortDialog();
  }

  @Override
  public void onClick(View view) {
    // Ouvrir ou fermer le panneau coulissant
    if (slidingPanel.isOpen())
      slidingPanel.closePane();
    else
      slidingPanel.openPane();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Transmettre l'opération au menu latéral
    if (drawerToggle != null)
      drawerToggle.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Mettre à jour les références aux données persistantes
    transactionManager = new DocumentController(this);
    documentChecker = new DocumentValidator(transactionManager, getApplicationContext());
    database = transactionManager.getDatabase();
    settings = transactionManager.getSettings();
    printerManager = transactionManager.getDataStore();

    // Obtenir le document précédemment enregistré
    if (savedInstanceState != null) {
      // The document saved by onSaveInstanceState under "esale:document" goes to the controller
      // before fragments come back.
      document = savedInstanceState.getParcelable("esale:document");
      transactionManager.setDocument(document);
    }

    // The controller, validator and restored document are set up before super.onCreate. Restored
    // fragments are re-created inside it and reach the controller through getController.
    super.onCreate(savedInstanceState);

    // Obtenir les informations du document à créer ou à modifier
    int pageIndex = -1;
    if (savedInstanceState == null) {
      Intent intent = getIntent();
      // Recovery needs a draft saved by onPause. Without one, or if it cannot be loaded, the draft
      // is discarded and the activity finishes.
      if (intent.getBooleanExtra("com.mayer.esale3.extra.DOCUMENT_RECOVERY", false)) {
        // Vérifier l'existence d'un brouillon auto-enregistré par le contrôleur
        if (!transactionManager.hasRecoveryFile()) {
          finish();
          return;
        }

        // Obtenir le document auto-enregistré par le contrôleur
        document = transactionManager.recoverDocument();
        if (document == null) {
          FileLogger.appendWorkLog("Document recovery failed");
          transactionManager.deleteRecoveryFile();
          finish();
          return;
        }

        FileLogger.appendWorkLog("Document recovered; id = " + document.id + ", type = " + document.docType);
      }
      else if (intent.hasExtra("com.mayer.esale3.extra.TEMPLATE_ID")) {
        // An empty text form of the type extra (or no type) means the new document keeps the
        // source's type. Otherwise it is created as the given type.
        DocumentType sourceDocumentType =
            !(intent.getSerializableExtra("com.mayer.esale3.extra.DOCUMENT_TYPE") instanceof DocumentType) ?
                null : (DocumentType)intent.getSerializableExtra("com.mayer.esale3.extra.DOCUMENT_TYPE");
        // The template's price level defaults to 0.
        long sourceDocumentId = intent.getLongExtra("com.mayer.esale3.extra.TEMPLATE_ID", -1L);
        int priceLevel = intent.getIntExtra("com.mayer.esale3.extra.TEMPLATE_PRICE_NUM", 0);

        // Créer un document à partir du document source
        if (sourceDocumentType == null) {
          // Créer un document de même type que le document source
          document = transactionManager.openDocument(sourceDocumentId, priceLevel);
        } else {
          // Créer un document du type choisi
          document = transactionManager.openDocumentAs(sourceDocumentId, sourceDocumentType, priceLevel);
        }
      }
      else if (!intent.hasExtra("com.mayer.esale3.extra.DOCUMENT_ID")) {
        // Obtenir le type du document à créer
        DocumentType documentType = (DocumentType)intent.getSerializableExtra("com.mayer.esale3.extra.DOCUMENT_TYPE");
        // Without a type in the intent the first configured type is used. With none configured the
        // activity finishes.
        if (documentType == null) {
          ArrayList<DocumentType> types = settings.getDocumentTypes();
          if (types.isEmpty()) {
            finish();
            return;
          }
          documentType = types.get(0);
        }

        // Obtenir les informations attachées au document
        HistoryDocument historyDocument = intent.getParcelableExtra("com.mayer.esale3.extra.DOCUMENT_HISTORY");
        String contractorId = intent.getStringExtra("com.mayer.esale3.extra.ENTITY_ID");
        long accountId = intent.getLongExtra("com.mayer.esale3.extra.ACCOUNT_ID", -1L);
        String merchandiseId = intent.getStringExtra("com.mayer.esale3.extra.MERCHANDISEID_ID");

        // Se procurer l'entité si elle n'a pas été transmise directement
        if (contractorId == null && documentType.hasEntity()) {
          // A single warehouse, or a single client with role bit 1, is preselected. Under licence
          // type 66 the first client is taken even when there are several.
          if (documentType.isQuantityBased()) {
            // Retenir le magasin s'il est unique
            if (database.queryBoolean("SELECT count(*) = 1 FROM magazyny"))
              contractorId = database.queryString("SELECT id FROM magazyny LIMIT 1");
          } else {
            // Retenir le client s'il est unique
            if (database.queryBoolean("SELECT count(*) = 1 FROM klienci WHERE (rola & ?1) = ?1", 1))
              contractorId = database.queryString("SELECT id FROM klienci WHERE (rola & ?1) = ?1 LIMIT 1", 1);
            else if (LicenseManager.getInstance().getLicenseType() == 66 && database.queryBoolean("SELECT count(*) > 0 FROM klienci WHERE (rola & ?1) = ?1", 1))
              contractorId = database.queryString("SELECT id FROM klienci WHERE (rola & ?1) = ?1 LIMIT 1", 1);
          }
        }

        // Créer un nouveau document en mémoire
        document = transactionManager.createDocument(documentType, contractorId, accountId);
        // Page 3 is the default for a new document. The branches below replace it with 1 or -1.
        pageIndex = 3;

        // Paramètres supplémentaires du document
        if (historyDocument != null && documentType.hasHistory()) {
          transactionManager.addItemsByFilter(historyDocument);
        } else if (merchandiseId != null) {
          Merchandise merchandise = database.getProductById(merchandiseId);

          // Vérifier si le client est connu
          if ((contractorId != null ? database.getClientById(contractorId) : null) == null) {
            // An unknown or missing client adds no item and clears the page choice.
            Toast.makeText(getApplicationContext(), R.string.toast_client_not_found, Toast.LENGTH_LONG).show();
            pageIndex = -1;
          }

          // Vérifier si l'article existe
          else if (merchandise != null) {
            DocumentItem item = new DocumentItem(document, merchandise);

            // Mettre la quantité à 1 par défaut
            item.quantity = 1d;

            // Obtenir la suggestion de prix pour l'article
            PriceSuggestion priceSuggestion = transactionManager.findPrice(merchandise);

            // Appliquer le prix fixe de l'article si le type de document le prévoit
            if (settings.getFormalTypes().contains(document.docType) && merchandise.priceCap > 0) {
              // A fixed price applies only when the type is listed and the price is positive, and
              // it wins over any suggestion.
              item.setNetPrice(merchandise.priceCap);
              item.priceSource = 1;
            }

            // Appliquer la suggestion de prix
            else if (priceSuggestion != null) {
              // Renseigner le tarif
              if (priceSuggestion.level >= -5 && priceSuggestion.level <= 9) {
                // Price levels outside -5 to 9 are ignored, and the item keeps its default level
                // and base price.
                item.priceLevel = priceSuggestion.level;
                item.listPrice = PriceMath.roundToCents(merchandise.priceForLevel(item.priceLevel)).doubleValue();
              }

              // Appliquer le prix selon le type de suggestion
              switch (priceSuggestion.subType) {
                // priceSource records where the price came from: 1 for a fixed or direct price, 2
                // for a reduction, 3 for a discount. It is reset to 0 below when the price equals
                // the base price exactly.
                case C: {
                  item.setNetPrice(priceSuggestion.price);
                  item.priceSource = 1;
                  break;
                }

                case U: {
                  // The reduction comes off the base price with a floor of 0.01. Base 10.00 minus
                  // 12.00 gives 0.01; base 10.00 minus 2.50 gives 7.50.
                  item.setNetPrice(Math.max(0.01, item.listPrice - priceSuggestion.reduction));
                  item.priceSource = 2;
                  break;
                }

                case R: {
                  item.setPercent(priceSuggestion.percent);
                  item.priceSource = 3;
                  break;
                }

                default:
                  break;
              }
            }

            // Fixer le prix unitaire au prix de base
            else {
              item.setNetPrice(item.listPrice);
            }

            // Effacer l'origine du prix si le prix est inchangé
            if (item.unitPrice == item.listPrice)
              item.priceSource = 0;

            // Ajouter l'article
            document.getLines().add(item);
            transactionManager.setItemNew(merchandise.rowId, true);
          } else {
            Toast.makeText(getApplicationContext(), R.string.toast_merchandise_not_found, Toast.LENGTH_LONG).show();
            pageIndex = -1;
          }
        }

        // Selon la licence, ouvrir la deuxième page
        else if (LicenseManager.getInstance().isType(66)) {
          pageIndex = 1;
        } else {
          pageIndex = -1;
        }

        FileLogger.appendWorkLog("Document started; id = " + document.id + ", type = " + document.docType);
      }
      else {
        // Obtenir le document par identifiant
        document = transactionManager.loadDocument(intent.getLongExtra("com.mayer.esale3.extra.DOCUMENT_ID", -1L));

        // An editing session is bracketed by this log line and the matching one in finishDocument.
        FileLogger.appendWorkLog("Document edit start; id = " + document.id + ", type = " + document.docType);
      }
    }

    // Afficher la mise en page
    setContentView(R.layout.activity_transaction);
    toolbar = (Toolbar)findViewById(R.id.toolbar);
    viewPager = (ExtendedViewPager)findViewById(R.id.pager);
    drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
    slidingPanel = (SlidingPaneLayout)findViewById(R.id.sliding_panel);
    navigationView = (NavigationView)findViewById(R.id.navigation);
    setSupportActionBar(toolbar);

    // Activer la navigation par le menu latéral
    navigationView.setNavigationItemSelectedListener(this);
    // The drawer and sliding panel exist only in some layouts, hence the null checks throughout.
    if (drawerLayout != null) {
      drawerToggle = new DrawerToggle(this, drawerLayout, toolbar);
      drawerLayout.setDrawerShadow(R.drawable.shadow_drawer_left, Gravity.START);
      drawerLayout.addDrawerListener(drawerToggle);
    }

    // Configurer le panneau coulissant s'il est présent
    if (slidingPanel != null) {
      slidingPanel.setShadowResourceLeft(R.drawable.shadow_panel);
      slidingPanel.setSliderFadeColor(0);

      // Attendre le tracé de l'écran pour vérifier l'état du panneau
      ViewTreeObserver observer = slidingPanel.getViewTreeObserver();
      // The panel's state is known only after layout. onGlobalLayout removes the listener on its
      // first call, so it runs once.
      observer.addOnGlobalLayoutListener(this);
    }

    // Récupérer la localisation géographique
    if (document.modifiedDate == null) {
      // Location and the period check apply only to new documents, and the period check is skipped
      // after a restore.
      if (Double.isNaN(document.gpsLatitude) && settings.isGpsTagging())
        requestLocation(true);

      // Vérifier si une nouvelle année ou un nouveau mois a commencé
      if (savedInstanceState == null)
        checkNumerationYear();
    }

    // Initialiser le lecteur de codes-barres
    if (!document.docType.isCashType()) {
      // Cash types get no scanner, so fiscalDevice stays null for them.
      fiscalDevice = BarcodeScannerFactory.create(this);
      if (fiscalDevice != null)
        fiscalDevice.setListener(this);
    }

    // Créer les pages de la vue
    pagerAdapter = new DocumentPagerAdapter(this, getSupportFragmentManager());

    // Ajouter l'en-tête du document
    pagerAdapter.addPage(DocumentFragment.class, R.id.fragment_header, R.string.title_header, R.drawable.ic_description);

    // Ajouter les pages d'articles ou de comptes
    if (document.docType.hasTransactions()) {
      // Page order here fixes menu order and page indices. The header comes first; cash types then
      // get accounts and settlements, others get optional promotions, then merchandise and items.
      if (document.docType.isCashType()) {
        pagerAdapter.addPage(TransactionAccountsFragment.class, R.id.fragment_accounts, R.string.title_accounts, R.drawable.ic_cash_multiple);
        pagerAdapter.addPage(SettlementsFragment.class, R.id.fragment_settlements, R.string.title_settlements, R.drawable.ic_account_balance_wallet);
      } else {
        // Ajouter les pages relatives au document
        if (document.docType.isSellingType()) {
          // Ajouter la page des promotions
          if (settings.getPromotionalTypes().contains(document.docType))
            pagerAdapter.addPage(PromotionsFragment.class, R.id.fragment_promotions, R.string.title_promotions, R.drawable.ic_sale);
        }

        // Ajouter la page des articles et celle des positions
        pagerAdapter.addPage(MerchandiseFragment.class, R.id.fragment_merchandise, R.string.title_merchandise, R.drawable.ic_package);
        pagerAdapter.addPage(TransactionItemsFragment.class, R.id.fragment_items, R.string.title_items, R.drawable.ic_basket);
      }
    }

    // Insérer les entrées du menu latéral dans l'ordre correspondant aux pages
    populateMenu(navigationView.getMenu());

    // Afficher les pages
    viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.page_margin));
    viewPager.setPageMarginDrawable(R.drawable.page_margin);
    viewPager.addOnPageChangeListener(this);
    // An unlimited offscreen limit keeps every page fragment created, so pages are not rebuilt
    // while swiping.
    viewPager.setOffscreenPageLimit(Integer.MAX_VALUE);
    viewPager.setAdapter(pagerAdapter);

    // Rattacher le fragment du service d'impression fiscale
    if (settings.isFiscalControl() && settings.getFiscalTypes().contains(document.docType)) {
      PrintingFragment fiscalPrintingFragment = (PrintingFragment)getSupportFragmentManager()
          .findFragmentByTag("fragment:fiscal-printing-service");
      // After recreation an existing fiscal printing fragment needs the callback set again on the
      // new activity.
      if (fiscalPrintingFragment != null)
        fiscalPrintingFragment.setCallback(this);
    }

    // Signaler l'utilisation du raccourci
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
      ShortcutManager shortcutManager = (ShortcutManager) getSystemService(Context.SHORTCUT_SERVICE);
      // Shortcut usage reporting exists from API 25 (N_MR1).
      shortcutManager.reportShortcutUsed("shortcut_new_document");
    }

    // Afficher la page choisie
    viewPager.setCurrentItem(pageIndex);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // Appliquer le menu supérieur
    getMenuInflater().inflate(R.menu.transaction_menu, menu);

    // Masquer l'élément d'aide
    menu.findItem(R.id.menu_item_help)
        .setEnabled(false)
        .setVisible(false);

    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Détacher le gestionnaire d'événements du pager
    if (viewPager != null)
      viewPager.removeOnPageChangeListener(this);

    // Détacher et libérer le lecteur de codes-barres
    if (fiscalDevice != null) {
      // The listener is cleared before release, so no scan reaches a destroyed activity.
      fiscalDevice.setListener(null);
      fiscalDevice.release();
      fiscalDevice = null;
    }
  }

  @Override
  public void onGlobalLayout() {
    // Ne plus écouter les tracés
    ViewUtils.removeOnGlobalLayoutListener(slidingPanel.getViewTreeObserver(), this);

    // Si le panneau est coulissant, afficher le bouton de menu
    if (slidingPanel.isSlideable()) {
      toolbar.setNavigationIcon(R.drawable.ic_menu);
      toolbar.setNavigationOnClickListener(this);
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    // Ajouter les informations de positionnement au document
    transactionManager.setProperty(21, location);

    // The location is stored under value 21 whether or not updates are removed.
    if (locationManager != null &&
      (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
      ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
      locationManager.removeUpdates(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Déclencher le bouton latéral du menu
    if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
      return true;

    // Déclencher l'action associée à l'élément du menu supérieur
    switch (item.getItemId()) {
      case R.id.menu_item_sync: {
        // Déclencher la synchronisation manuelle
        syncPending = true;
        // syncPending makes onResume refresh the controller once on return.
        MainActivity mainActivity = MainActivity.getInstance();
        mainActivity.selectNavigationItem(mainActivity.navigationView, R.id.menu_item_modules_exchange, true, true);
        return true;
      }

      case R.id.menu_item_note: {
        // Déclencher la saisie de notes
        showNoteDialog();
        return true;
      }

      case R.id.menu_item_signature: {
        // Déclencher la saisie de la signature électronique
        showSignatureDialog();
        return true;
      }

      case R.id.menu_item_help: {
        // Déclencher l'activité de l'aide
        startActivity(new Intent(this, HelpActivity.class));
        return true;
      }

      case R.id.menu_item_save: {
        // Déclencher la validation du document et son enregistrement
        checkAndStore();
        return true;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    // Updates stop and the scanner is deactivated while paused. A draft is saved on every pause
    // except when finishing, when it is discarded; recovery in onCreate depends on this draft.
    super.onPause();

    // Libérer la localisation géographique
    if (locationManager != null &&
      (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
      ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
      locationManager.removeUpdates(this);

    // Désactiver le lecteur de codes-barres
    if (fiscalDevice != null)
      fiscalDevice.setActive(false);

    // Vérifier si l'activité est finie
    if (!isFinishing()) {
      // Enregistrer automatiquement le document actuel
      transactionManager.saveRecoveryFile();
    } else {
      // Supprimer le brouillon
      transactionManager.deleteRecoveryFile();
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // Synchroniser le bouton latéral et sélectionner l'entrée de la page courante
    if (drawerToggle != null)
      drawerToggle.syncState();
    onPageSelected(viewPager.getCurrentItem());
    onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);

    // Valider le document nouvellement ouvert
    if (savedInstanceState == null)
      validateDocument();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // Cacher les icônes du menu supérieur si le menu latéral est affiché
    if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
      // While the drawer is open every toolbar item is hidden.
      int size = menu.size();
      for (int i = 0; i < size; ++i)
        menu.getItem(i).setVisible(false);
    }

    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // Only the first result is checked, which is fine location in the order requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          requestLocation(false);
        } else {
          Snackbar.make(viewPager, R.string.toast_no_permission_location, Snackbar.LENGTH_LONG)
              .setAction(R.string.button_settings, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  // Ouvrir les paramètres de l'application
                  Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                  intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                      .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                  if (IntentFactory.isIntentAvailable(TransactionActivity.this, intent))
                    startActivity(intent);
                }
              })
              .show();
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Obtenir la localisation géographique si elle ne l'a pas encore été
    if (locationManager != null && Double.isNaN(document.gpsLatitude) &&
      (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
      ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
      // Every provider, disabled ones included, gets a single update request on the main looper.
      // This repeats on each resume while the document has no location.
      for (String provider : locationManager.getProviders(false))
        locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
    }

    // Réactiver le lecteur de codes-barres
    if (fiscalDevice != null)
      fiscalDevice.setActive(true);

    // Rafraîchir les données après une synchronisation demandée
    if (syncPending) {
      syncPending = false;
      transactionManager.loadDocument(0L);
    }

    // Vérifier si la date du document a changé
    updateDocumentDate();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Enregistrer le document dans l'état de l'activité
    outState.putParcelable("esale:document", document);
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Interrompre l'opération si le menu est verrouillé
    if (!navigationView.isEnabled())
      return false;

    // History, turnover and accounts return false, so they never become the checked entry.
    switch (item.getItemId()) {
      case R.id.menu_item_history: {
        if (drawerLayout != null)
          drawerLayout.closeDrawers();

        // Ouvrir l'historique de documents
        openHistoryPicker();
        return false;
      }

      case R.id.menu_item_turnover: {
        if (drawerLayout != null)
          drawerLayout.closeDrawers();

        // Ouvrir le chiffre d'affaires
        openTurnoverPicker();
        return false;
      }

      case R.id.menu_item_accounts: {
        if (drawerLayout != null)
          drawerLayout.closeDrawers();

        // Ouvrir la liste de comptes
        openAccountsPicker();
        return false;
      }
    }

    // Traiter le clic sur une des pages du menu latéral
    final int onIndex = item.getOrder();

    // Si la page est déjà active, déléguer l'opération au fragment
    if (viewPager.getCurrentItem() == onIndex) {
      // Envelopper l'opération pour la déclencher à la fin du traitement du clic
      Fragment fragment = pagerAdapter.getCurrentFragment();
      // Reselecting the current page is posted so the fragment reacts after the click has been
      // processed.
      if (fragment instanceof SelectionListener) {
        final SelectionListener listener = (SelectionListener)fragment;
        navigationView.post(new Runnable() {
          @Override
          public void run() {
            listener.scrollToTop();
          }
        });
      }

      return false;
    }

    // Fermer le menu latéral et afficher la page sélectionnée
    if (drawerLayout != null)
      drawerLayout.closeDrawers();
    viewPager.clearFocus();
    // Returning true lets the navigation view check the page entry.
    viewPager.setCurrentItem(onIndex);

    return true;
  }

  // Interface DocumentController.ControllerHolder

  @Override
  public DocumentController getController() {
    return transactionManager;
  }

  // Interface DialogResultListener

  @Override
  public void onDialogClosed(DialogFragment dialog, int which) {
    switch (dialog.getTag()) {
      // Fermer la notification de contrôle du document
      case "dialog:documentCheck": {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            dialog.dismiss();
            break;
          }
        }

        break;
      }

      // Accepter la confirmation d'enregistrement
      case "dialog:store": {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // Fiscalization is required only when it is enabled, the type is fiscal, and the
            // profile and payment form demand it. Otherwise the document is stored at once.
            dialog.dismiss();

            // Fiscaliser le document si les paramètres l'exigent
            if (settings.isFiscalControl() && settings.getFiscalTypes().contains(document.docType) && settings.isFiscalizationRequired(document.statusCode, document.sequenceNo)) {
              // Déclencher l'impression fiscale
              printFiscal();
            } else {
              // Finir l'opération du document
              finishDocument();
            }
            break;
          }

          default: {
            dialog.dismiss();
          }
        }

        break;
      }

      // Accepter la confirmation d'annulation
      case "dialog:abort": {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            dialog.dismiss();

            // Demander une confirmation supplémentaire si le document contient des éléments
            if (document.paymentCount() > 0 || document.lineCount() > 0) {
              // With payments or settlements present, aborting needs a second confirmation. It is
              // blocked outright when cancelling is forbidden and the licence type is not 66. The
              // count shown is payments plus settlements: 2 payments and 1 settlement give 3.
              boolean editMode = dialog.getArguments().getBoolean("editMode");
              NumberFormatter formatter = new NumberFormatter();

              if (LicenseManager.getInstance().getLicenseType() != 66 && settings.isDocumentLeaveLocked()) {
                // Bloquer l'opération si l'utilisateur ne peut annuler le document
                DialogHelper.showConfirm(this, getString(R.string.title_forbidden), formatter.format(getString(editMode ? R.string.message_document_cancel_edit_forbidden : R.string.message_document_cancel_forbidden), document.paymentCount() + document.lineCount()));
                break;
              } else if (!DialogHelper.showConfirmNegative(this, getString(R.string.title_question), formatter.format(getString(editMode ?
                      R.string.message_document_cancel_edit_confirmation :
                      R.string.message_document_cancel_confirmation), document.paymentCount() + document.lineCount()),
                  getString(R.string.button_yes), getString(R.string.button_no))) {
                // Interrompre l'opération à la demande de l'utilisateur
                break;
              }
            }

            FileLogger.appendWorkLog("Document removed; id = " + document.id + ", type = " + document.docType + ", reason = TRANSACTION_ABORT");

            // Supprimer les photos attachées au document
            PhotoCapture.deletePhotos(getApplicationContext(), "document", document.docType + "." + document.number);

            // Finir l'opération du document
            supportFinishAfterTransition();
            break;
          }

          default: {
            dialog.dismiss();
          }
        }

        break;
      }

      // Définir la valeur des commentaires
      case "dialog:note": {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            dialog.dismiss();

            InputDialog inputDialog = (InputDialog)dialog;
            // The comments are stored through value 19.
            transactionManager.setProperty(19, inputDialog.getText());
            break;
          }

          default: {
            dialog.dismiss();
          }
        }

        break;
      }

      // Traiter la réinitialisation du numéro d'ordre des documents
      case "dialog:numerationReset": {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            dialog.dismiss();

            // null types means a year change: all numbering is reset and old reports are purged.
            HashSet<DocumentType> types = (HashSet<DocumentType>)dialog.getArguments().getSerializable("types");

            // Réinitialiser le numéro d'ordre des documents
            transactionManager.deleteDocuments(types);
            FileLogger.appendWorkLog("Document numeration reset; reason = " + (types == null ? "YEAR_CHANGE" : "MONTH_CHANGE"));

            // Supprimer les anciens rapports lors d'une nouvelle année
            if (types == null) {
              // Year numbers are subtracted, so in year N reports created in N and N-1 are kept
              // and those from N-2 or earlier are deleted. The table is compacted afterwards.
              database.execute("DELETE FROM repozytorium WHERE (Strftime(\"%Y\", Date()) - Strftime(\"%Y\", Date(utworzony))) > 1");
              database.vacuum();
              FileLogger.appendWorkLog("Reports reset; reason = YEAR_CHANGE");
            }

            // Afficher la notification de fin de réinitialisation
            Snackbar.make(viewPager, R.string.toast_index_reset, Snackbar.LENGTH_SHORT).show();
            break;
          }

          case DialogInterface.BUTTON_NEUTRAL: {
            dialog.dismiss();

            // Ouvrir les paramètres système de date et d'heure
            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            if (IntentFactory.isIntentAvailable(this, intent))
              startActivity(intent);
            supportFinishAfterTransition();
            break;
          }

          default: {
            dialog.dismiss();
            supportFinishAfterTransition();
          }
        }

        break;
      }
    }
  }

  // Interface ViewPager.OnPageChangeListener

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // Intentionnellement vide
  }

  // Interface DialogResultListener

  @Override
  public void onListItemClick(DialogFragment dialog, AdapterView<?> adapterView, View view, int id, long itemId) {
  }

  @Override
  public void onProviderDisabled(String provider) {
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  // Données du document en cours d'édition
  private TransactionDocument document;

  // Contrôleur de l'opération du document commercial
  private DocumentController transactionManager;

  // Vérificateur des données du document
  private DocumentValidator documentChecker;

  // Base de données de l'application
  private AppDatabase database;

  // Paramètres de l'entreprise et du logiciel
  private ProfileConfig settings;

  // Lecteur de codes-barres
  private BarcodeScanner fiscalDevice;

  // Préférences du logiciel
  private AppPreferences printerManager;

  // Gestionnaire de la position géographique
  private LocationManager locationManager;

  // Adaptateur des pages
  private DocumentPagerAdapter pagerAdapter;

  // Vue des pages
  private ExtendedViewPager viewPager;

  // Barre supérieure de l'écran
  private Toolbar toolbar;

  // Panneau latéral
  private DrawerLayout drawerLayout;

  // Vue du menu latéral
  private NavigationView navigationView;

  // Panneau coulissant de l'écran
  private SlidingPaneLayout slidingPanel;

  // Bouton du menu latéral
  private ActionBarDrawerToggle drawerToggle;

  // Indique si une synchronisation a été demandée
  private boolean syncPending;

}
