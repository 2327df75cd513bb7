/*
 * Shows one transaction document, loaded by the row id in the "esale:ID" argument, as a header
 * view followed by a list of detail cards. onCreate loads the document and builds a
 * NumberFormatter for the preference locale. buildCards then decides which cards apply from the
 * document's parties and type, and buildCard fills each one from the document and from database
 * lookups. While the document is null, buildCards and onCreateHeaderView return null. Clicking the
 * GPS card item opens the stored coordinates in a map app.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import content.AppPreferences;
import content.IntentFactory;
import data.Address2;
import data.BaseParcelable;
import data.Client;
import data.DocumentType;
import data.PaymentType;
import data.TransactionDocument;

import app.util.NumberFormatter;
import app.util.Values;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * Displays details of transaction document.
 */
public final class DocumentDetailFragment extends BaseDetailFragment {

    /**
     * Stays null when no "esale:ID" argument was given; buildCards and onCreateHeaderView check it
     * before anything else reads it.
     */
    private TransactionDocument document;
    /**
     * locale and formatter are set only in onCreate, together with document, from AppPreferences
     * rather than from the device default.
     */
    private Locale locale;
    private NumberFormatter formatter;

    /**
     * Card type codes passed to buildCard; any other value makes buildCard throw
     * IllegalArgumentException.
     */
    private static final int CARD_HEADER = 1;
    private static final int CARD_PAYER = 2;
    private static final int CARD_RECIPIENT = 3;
    private static final int CARD_TERMS = 4;
    private static final int CARD_VALUES = 5;
    private static final int CARD_DELIVERY = 6;
    private static final int CARD_GPS = 7;
    private static final int CARD_STATS = 8;
    private static final int CARD_STATE = 9;
    private static final int CARD_EXTRA = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("esale:ID")) {
            // The -1 fallback is never used here, because containsKey was checked first.
            long documentId = arguments.getLong("esale:ID", -1L);
            document = database.getDocumentByRowId(documentId);

            AppPreferences preferences = new AppPreferences(getContext());
            // Stores the locale in the field and in a local variable in one step, so the formatter
            // and all later date and currency formatting use the same preference locale.
            Locale locale = this.locale = preferences.getLocale();
            formatter = new NumberFormatter(locale);
        }
    }

    @Override
    public void onCardClick(View view, CardItem item, boolean longClick) {
        final int itemId = item.getId();
        // Only the GPS item reacts. longClick is not checked, so a long click on that item opens
        // the map too.
        switch (itemId) {
            case R.id.card_item_gps:
                openLocationOnMap();
                break;
        }
    }

    @Override
    public ArrayList<Card> buildCards() {
        if (document == null) {
            return null;
        }
        // The capacity of 7 is only an initial size; up to ten cards can be added and the list
        // grows as needed.
        final ArrayList<Card> cards = new ArrayList<>(7);

        cards.add(buildCard(CARD_HEADER));

        // The payer card appears only when a payer is set and differs from the client, ignoring
        // case. For example, payerId "ab" against clientId "AB" counts as the same party, so no
        // payer card is shown.
        if (document.payerId != null && !document.payerId.equalsIgnoreCase(document.clientId)) {
            cards.add(buildCard(CARD_PAYER));
        }

        if (document.recipientId != null && !document.recipientId.equalsIgnoreCase(document.clientId)) {
            cards.add(buildCard(CARD_RECIPIENT));
        }

        // The terms and delivery cards both depend on isSellingType. The resulting order is
        // header, payer, recipient, terms, values, delivery, then GPS, stats, state and extra.
        if (document.docType.isSellingType()) {
            cards.add(buildCard(CARD_TERMS));
        }

        cards.add(buildCard(CARD_VALUES));

        if (document.docType.isSellingType()) {
            cards.add(buildCard(CARD_DELIVERY));
        }

        cards.add(buildCard(CARD_GPS));
        cards.add(buildCard(CARD_STATS));
        cards.add(buildCard(CARD_STATE));
        cards.add(buildCard(CARD_EXTRA));

        return cards;
    }

    private void openLocationOnMap() {
        // Does nothing unless the fragment is resumed.
        if (!isResumed()) {
            return;
        }
        // NaN in either coordinate means there is no fix; the GPS card applies the same test and
        // shows a null location in that case.
        if (Double.isNaN(document.gpsLatitude) || Double.isNaN(document.gpsLongitude)) {
            return;
        }
        // The Address only carries the coordinates into IntentFactory.createMapIntent; its locale
        // is the device default, not the preference locale.
        final Address address = new Address(Locale.getDefault());
        address.setLatitude(document.gpsLatitude);
        address.setLongitude(document.gpsLongitude);
        final Intent intent = IntentFactory.createMapIntent(address, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // FLAG_ACTIVITY_NEW_DOCUMENT lets the map activity appear as its own entry in the recents
        // list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        final Context context = getContext();
        // The intent is started only when IntentFactory.isIntentAvailable returns true for it.
        if (IntentFactory.isIntentAvailable(context, intent)) {
            startActivity(intent);
        }
    }

    @Override
    public View onCreateHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (document == null) {
            return null;
        }
        final View view = inflater.inflate(R.layout.header_document, container, false);

        final TextView textName = view.findViewById(R.id.text1);
        final TextView textNumber = view.findViewById(R.id.text2);
        final TextView textUUID = view.findViewById(R.id.text3);

        textName.setText(document.docType.getName(getResources()));
        // The number goes through the locale-aware formatter, so its digits follow the preference
        // locale.
        textNumber.setText(formatter.format("%d", document.number));
        textUUID.setText(document.id);
        return view;
    }

    /**
     * Builds one card for the given type code and always returns a card, which may be untitled and
     * empty, for example CARD_PAYER when the payer lookup returns null. Unknown codes throw
     * IllegalArgumentException.
     */
    protected Card buildCard(int type) {
        final Card card = new Card(context);
        switch (type) {
            case CARD_HEADER: {
                BaseParcelable client;
                if (document.hasMarkedClientId()) {
                    // Placeholder client has no database record; its id serves as name
                    client = new Client();
                    client.id = document.clientId;
                    client.name1 = document.clientId != null ? document.clientId.replace("\u00ff", "") : null;
                } else {
                    client = document.clientId != null ? database.getClientById(document.clientId) : null;
                }
                // When no client is found, the header card is returned with no title and no rows.
                if (client != null) {
                    int titleRes;
                    // Picks the title from the document type: the listed types get the warehouse,
                    // returner, recipient or supplier titles, and every other type gets the client
                    // title.
                    switch (document.docType) {
                        case ZP:
                        case MP:
                        case MW:
                        case LI:
                        case IN:
                        case PW:
                        case RW:
                            titleRes = R.string.entity_warehouse;
                            break;
                        case DZ:
                        case PO:
                            titleRes = R.string.entity_returner;
                            break;
                        case ZA:
                        case FK:
                        case PR:
                        case DD:
                        case DDZ:
                        case WO:
                        case WPO:
                        case WG:
                            titleRes = R.string.entity_recipient;
                            break;
                        case ZD:
                            titleRes = R.string.entity_supplier;
                            break;
                        default:
                            titleRes = R.string.entity_client;
                            break;
                    }

                    card.setTitle(getString(titleRes));
                    card.addRow(getString(R.string.column_klienci_nazwa1), client.name1);
                    card.addRow(getString(R.string.column_klienci_nazwa2), client.name2);
                    card.addRow(getString(R.string.column_klienci_skrot), client.shortName);
                    card.addRow(getString(R.string.column_klienci_id), client.id);
                }
                break;
            }
            case CARD_PAYER: {
                // Unlike the header card, the payer card uses only the database lookup, so a payer
                // without a client record yields an empty card.
                Client client = document.payerId != null
                        ? database.getClientById(document.payerId) : null;
                if (client != null) {
                    card.setTitle(getString(R.string.entity_payer));
                    card.addRow(getString(R.string.column_klienci_nazwa1), client.name1);
                    card.addRow(getString(R.string.column_klienci_nazwa2), client.name2);
                    card.addRow(getString(R.string.column_klienci_skrot), client.shortName);
                    card.addRow(getString(R.string.column_klienci_id), client.id);
                }
                break;
            }
            case CARD_RECIPIENT: {
                // buildCards adds this card only when recipientId is non-null, so on that path the
                // lookup always receives an id.
                final Client client = database.getClientById(document.recipientId != null
                        ? document.recipientId : null);
                if (client != null) {
                    card.setTitle(getString(R.string.entity_buyer));
                    card.addRow(getString(R.string.column_klienci_nazwa1), client.name1);
                    card.addRow(getString(R.string.column_klienci_nazwa2), client.name2);
                    card.addRow(getString(R.string.column_klienci_skrot), client.shortName);
                    card.addRow(getString(R.string.column_klienci_id), client.id);
                }
                break;
            }
            case CARD_TERMS: {
                // LONG date style in the preference locale, shared by the payment and realization
                // due dates.
                final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
                card.setTitle(getString(R.string.details_trade_conditions));
                if (document.paymentType != null) {
                    // For example, paymentDays 14 selects the plural day string for 14 and appends
                    // " (" + the due date + ")"; paymentDays is passed both to choose the plural
                    // form and as its format argument.
                    String paymentInfo = getResources().getQuantityString(R.plurals.timespan_days,
                            document.paymentDays, document.paymentDays) + formatter.format(
                            " (%s)", dateFormat.format(document.getDueDate()));
                    card.addRow(getString(R.string.column_dokumenty_typplat), document.paymentType.getName(getResources()));
                    card.addRow(getString(R.string.column_dokumenty_dniplat), paymentInfo);
                }
                // The realization rows appear only for ZA documents that have a realType.
                if (document.docType == DocumentType.ZA && document.realType != null) {
                    String realInfo = getResources().getQuantityString(R.plurals.timespan_days,
                            document.realDays, document.realDays) + formatter.format(
                            " (%s)", dateFormat.format(document.getRealDate()));
                    card.addRow(getString(R.string.column_dokumenty_typreal), document.realType.getName(getResources()));
                    card.addRow(getString(R.string.column_dokumenty_dnireal), realInfo);
                }
                // The price name comes from the "ceny" table, looked up by numberPrice. If a name
                // is found the row reads like "2 (name)"; otherwise the "%d" pattern prints just
                // "2" and ignores the extra argument.
                String priceName = database.queryString(
                        "SELECT nazwa FROM ceny WHERE id = ?", document.numberPrice);
                String priceInfo = formatter.format(priceName != null
                        ? "%d (%s)" : "%d", document.numberPrice, priceName);
                card.addRow(getString(R.string.column_dokumenty_numerceny), priceInfo);
                // "%.2f %%" prints two decimals followed by a literal percent sign, so 5.0 becomes
                // "5.00 %" with the locale's decimal separator.
                card.addRow(getString(R.string.column_dokumenty_rabat), formatter.format("%.2f %%", document.discount));
                break;
            }
            case CARD_VALUES: {
                // The currency is derived from the preference locale's country, not stored on the
                // document. Currency.getInstance throws IllegalArgumentException for a locale
                // whose country is not a supported country code.
                final Currency currency = Currency.getInstance(locale);
                card.setTitle(getString(R.string.details_values));
                if (document.docType.isValueType()) {
                    card.addRow(getString(R.string.column_dokumenty_netto), formatter.format("%.2f %s", document.netAmount, currency));
                    card.addRow(getString(R.string.column_dokumenty_vat), formatter.format("%.2f %s", document.vat, currency));
                    card.addRow(getString(R.string.column_dokumenty_brutto), formatter.format("%.2f %s", document.grossAmount, currency));
                    card.addRow(getString(R.string.column_dokumenty_marza), formatter.format("%.2f %%", document.margin));
                }
                // For types that handle cash, the gross amount is repeated under a card label when
                // paymentType is C and under a cash label otherwise.
                if (document.docType.hasCash()) {
                    final String name = document.paymentType == PaymentType.C
                            ? getString(R.string.column_dokumenty_karta)
                            : getString(R.string.column_dokumenty_kasa);
                    card.addRow(name, formatter.format("%.2f %s", document.grossAmount, currency));
                }
                if (document.docType.hasPayer()) {
                    // A true withoutVat shows the yes string; false shows the no string.
                    final String yesNo = document.withoutVat != false
                            ? getString(R.string.button_yes) : getString(R.string.button_no);
                    card.addRow(getString(R.string.column_dokumenty_odbrutta), yesNo);
                }
                break;
            }
            case CARD_DELIVERY: {
                Address2 address = document.addressId != null
                        ? database.getAddressById(document.addressId) : null;

                // An address that is missing or fails isValid is shown as a null value.
                String addressString = address != null && address.isValid()
                        ? address.toString() : null;

                card.setTitle(getString(R.string.details_delivery));
                card.addRow(getString(R.string.column_klienci_adres2), addressString);
                break;
            }
            case CARD_GPS: {
                final DateFormat dateFormat = DateFormat.getDateTimeInstance(
                        DateFormat.LONG, DateFormat.SHORT, locale);

                // The coordinates are formatted only when both are numbers; otherwise the location
                // item receives null.
                String gpsLocation = !Double.isNaN(document.gpsLatitude) && !Double.isNaN(
                        document.gpsLongitude) ? Values.formatCoordinates(locale,
                        document.gpsLatitude, document.gpsLongitude) : null;

                card.setTitle("GPS");
                // This item carries the R.id.card_item_gps id and a place icon, and onCardClick
                // matches on that id to open the map.
                card.addItem(R.id.card_item_gps, 1, getString(R.string.details_location),
                        gpsLocation, R.drawable.ic_place, 0);
                // Filled from deliveryDate with a long date and short time in the preference
                // locale, or null when deliveryDate is unset.
                card.addPlainItem(0, 1, getString(R.string.column_dokumenty_gpsczasutc), document.deliveryDate != null
                        ? dateFormat.format(document.deliveryDate) : null);
                break;
            }
            case CARD_STATS: {
                final DateFormat dateFormat = DateFormat.getDateTimeInstance(
                        DateFormat.LONG, DateFormat.SHORT, locale);
                card.setTitle(getString(R.string.details_terms));
                // createdDate must be non-null here; only the modified and approved dates are
                // allowed to be null.
                card.addRow(getString(R.string.column_dokumenty_utworzony), dateFormat.format(document.createdDate));
                card.addRow(getString(R.string.column_dokumenty_zmodyfikowany), document.modifiedDate != null
                        ? dateFormat.format(document.modifiedDate) : null);
                card.addRow(getString(R.string.column_dokumenty_zatwierdzony), document.approvedDate != null
                        ? dateFormat.format(document.approvedDate) : null);
                break;
            }
            case CARD_STATE: {
                card.setTitle(getString(R.string.details_status));
                // Each flag row maps a boolean to the yes or no button string; the final row takes
                // its text from TransactionDocument.statusText for statusCode.
                card.addRow(getString(R.string.column_dokumenty_wyslany), document.isApproved()
                        ? getString(R.string.button_yes) : getString(R.string.button_no));
                card.addRow(getString(R.string.column_dokumenty_fiskalny), document.isClosed()
                        ? getString(R.string.button_yes) : getString(R.string.button_no));
                card.addRow(getString(R.string.column_dokumenty_wstrzymany), document.isDeleted()
                        ? getString(R.string.button_yes) : getString(R.string.button_no));
                card.addRow(getString(R.string.column_dokumenty_status),
                        TransactionDocument.statusText(document.statusCode, getResources()));
                break;
            }
            case CARD_EXTRA: {
                card.setTitle(getString(R.string.details_extra_info));
                // "%08.1f" pads the value with zeros to eight characters, so a quantity of 123.4
                // gives "000123.4 km" with the locale's decimal separator.
                card.addRow(getString(R.string.column_dokumenty_licznik), formatter.format(
                        "%08.1f %s", document.quantity, "km"));
                // The dealer row appears only for WIZ documents. It shows the code followed by its
                // description from "kody_wizyt", and a null dealerCode leaves the row value null.
                if (document.docType == DocumentType.WIZ) {
                    String dealerCode = null;
                    if (document.dealerCode != null) {
                        String dealerName = database.queryString(
                                "SELECT opis FROM kody_wizyt WHERE kod = ?", document.dealerCode);
                        dealerCode = formatter.format("%s (%s)", document.dealerCode, dealerName);
                    }
                    card.addRow(getString(R.string.column_dokumenty_kodwiz), dealerCode);
                }
                card.addRow(getString(R.string.column_dokumenty_komentarz), document.comment);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown card type: " + type);
        }
        return card;
    }
}
