/*
 * Keeps one transaction document in memory and applies every edit to it. Edits include creating,
 * loading or copying documents, adding lines from catalogue ids or history, pricing them from
 * discounts, history or price caps, applying promotions, settling receivables and switching the
 * contractor, payer and buyer. Most edits follow one order: change the lines or payments, call
 * recalculateTotals, then send numbered change events to registered DocumentChangeListener
 * observers on the main thread. Stock reservations and per-product status and nowy columns are
 * written through AppDatabase as lines change. The document can be saved to and restored from a
 * JSON recovery file, and WPO and DDZ documents can be split in two.
 */
package data;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mayer.esale3.R;

import app.util.FileLogger;
import app.util.LicenseManager;
import app.util.PriceMath;
import app.util.Values;
import content.AppPreferences;
import content.ProfileConfig;
import files.CompanyNames;
import net.solsalio.ExchangeClient;
import widget.Toaster;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds mutable state that every method shares: the current document, its three resolved parties,
 * the cached discount sequence and the observer list. Only observer registration is synchronized.
 * Callers on other threads get nothing more than having their events moved to the main thread.
 * Most public methods dereference the document without a check, so createDocument, openDocumentAs,
 * loadDocument with a non-zero id, recoverDocument or setDocument must run first.
 */
public final class DocumentController {
    /**
     * Applies document templates through applyTemplate and applyTemplateWith. As updateSettings
     * and deleteDocuments show, a template can change the document id and number, so callers check
     * for those changes and send events 1 and 3 afterwards.
     */
    private DocumentNumberFormatter recalculator;
    /**
     * Registered listeners in registration order. addObserver rejects null and ignores a listener
     * that is already present, so each listener gets each event at most once. notifyObservers
     * walks this list directly on the main thread.
     */
    private ArrayList<DocumentChangeListener> observers;
    /**
     * When false, notifyObservers drops events instead of queueing them. setParties turns it off
     * while it sets all three parties, so the party events and any setProperty events that
     * syncPartyFields causes are not sent. It is checked again when a posted notification runs.
     */
    private boolean notificationsEnabled;
    private int updateCount = 0;
    private Resources resources;
    /**
     * Bound to the main looper. notifyObservers compares this looper with the caller's looper to
     * choose between delivering events at once and posting them.
     */
    private Handler mainHandler;
    private TransactionDocument document;
    private AppDatabase database;
    private Context context;
    /**
     * Recovery file under the app's files directory, in a recovery folder, named after the
     * database that is open. Each database therefore has its own recovery file, and switching
     * databases never reads another database's saved document.
     */
    private File recoveryFile;
    private ProfileConfig settings;
    private AppPreferences dataStore;
    /**
     * Parties resolved for the current document. contractor is a Client or, for warehouse types, a
     * WarehouseParty. payer and buyer are only ever set to a Client or null. The setters below
     * keep them in step with clientId, payerId and recipientId on the document.
     */
    private BaseParcelable buyer, payer, contractor;
    /**
     * Discount type order from settings.getDiscountSequence. findItemPrice loads it on first use
     * and keeps it for the controller's lifetime, so later changes to that setting are not seen
     * here.
     */
    private ArrayList<DiscountType> priceTypes;
    private ExchangeClient exchangeClient;

    /**
     * The order of steps matters. The database must be opened before the recovery file name and
     * the exchange client read its name, and before DocumentNumberFormatter receives it. No
     * document exists after construction.
     */
    public DocumentController(Context context) {
        // кэшируем
        this.context = context;
        resources = context.getResources();
        settings = new ProfileConfig(context);
        dataStore = new AppPreferences(context);
        // остальные поля
        mainHandler = new Handler(Looper.getMainLooper());
        observers = new ArrayList<>(6);
        // подключение к БД
        database = AppDatabase.getInstance();
        // Opens the database named in the stored preferences. The name it reports afterwards is
        // used for the recovery file and the exchange client below.
        database.openAt(context, dataStore.getDatabase());
        // файл для восстановления
        recoveryFile = new File(context.getFilesDir(),
                "recovery/" + CompanyNames.withExtension(database.getDatabaseName(), ".bin"));
        // калькулятор числовых параметров
        recalculator = new DocumentNumberFormatter(database, settings, resources);
        notificationsEnabled = true;
        exchangeClient = new ExchangeClient(context,
                CompanyNames.safeName(database.getDatabaseName()), false);
    }

    /**
     * Returns the documents to save in place of the given one. Null input gives null. A null type
     * or an unlisted ordinal gives a one-element array holding the same document. Ordinals 16 and
     * 6 go to the WPO and DDZ splitters, which return null if the type is not the one they expect
     * or if both halves end up without lines. Ordinals 1 and 2 go to singleDocument, which returns
     * null unless the type is payable.
     */
    public TransactionDocument[] splitDocument(TransactionDocument document) {
        if (document == null)
            return null;
        DocumentType type = document.docType;
        TransactionDocument[] documents;
        if (type == null)
            documents = new TransactionDocument[] {document};
        else {
            switch (type.ordinal()) {
                default:
                    documents = new TransactionDocument[] {document};
                    break;
                case 16:
                    documents = splitWpoDocument(document);
                    break;
                case 6:
                    documents = splitDdzDocument(document);
                    break;
                // такие документы разделению не подлежат
                case 1:
                case 2:
                    documents = singleDocument(document);
            }
        }
        return documents;
    }

    /**
     * Only KPS and KWS documents change here. Their amount lives in the first cash payment, which
     * createDocument adds for these types. An unchanged amount returns before recalculation, so no
     * totals event fires. The exact double comparison means 10.0 and 10.000001 count as different.
     */
    public void setSettlementAmount(double amount) {
        DocumentType type = document.docType;
        if (type != DocumentType.KPS && type != DocumentType.KWS)
            return;
        // получаем список платежей
        ArrayList<Settlement> payments = document.getCashPayments();
        if (payments == null)
            return;
        // оплата
        Settlement payment = payments.get(0);
        // если сумма не изменилась, выходим
        if (payment.amount == amount)
            return;
        // устанавливаем сумму
        payment.amount = amount;
        // пересчитываем
        document.recalculateTotals(settings);
        // уведомляем
        notifyObservers(null, 22);
    }

    /**
     * Returns the live document object, not a copy. Changes made to it directly bypass
     * recalculation and events.
     */
    public TransactionDocument getDocument() {
        return document;
    }

    /**
     * The id and number are recorded before applyTemplateWith runs, so event 1 fires only when the
     * id really changed and event 3 only when the number changed. data.id must not be null,
     * because equals is called on the old value. keepId is passed through to the template
     * unchanged.
     */
    public void updateSettings(TransactionDocument data, boolean keepId) {
        String docId = data.id;
        int docNo = data.number;
        // надстройка
        recalculator.applyTemplateWith(data, keepId);
        // если поменялся код, уведомляем
        if (!docId.equals(data.id))
            notifyObservers(null, 1);
        // если поменялся номер, уведомляем
        if (docNo != data.number)
            notifyObservers(null, 3);
    }

    /**
     * Replaces every line with the lines of the history selection described by filter. Lines are
     * cleared first without events, and addReservedItems sends the events when it adds anything.
     * If nothing was added but lines were removed, this method sends the list and totals events
     * itself, so an emptied document is still refreshed. The stock-limit flag is passed to the
     * history query. A null filter or a missing line list returns 0 and leaves the lines alone.
     */
    public int addItemsByFilter(HistoryDocument filter) {
        if (filter == null)
            return 0;
        // проверяем наличие списка
        ArrayList<DocumentItem> items = document.getLines();
        if (items == null)
            return 0;
        // признак ограничения количеств
        boolean limitedQty = document.docType.isChangingQuantities(settings) &&
                document.docType.hasLimitedQuantities(settings);
        // количество товаров изначально
        int count = items.size();
        // очищаем документ
        items.clear();
        // список истории
        ArrayList<OrderLine> lines = database.getHistoryDocumentItems
                (filter, limitedQty, true);
        // добавляем
        int result = addReservedItems(lines);
        // если список пуст и документ не был очищен
        if (result == 0 && count > 0) {
            // уведомляем списки
            notifyObservers(null, 23);
            // пересчитываем
            document.recalculateTotals(settings);
            // уведомляем о пересчете
            notifyObservers(null, 22);
        }
        return result;
    }

    /**
     * Appends one line per history row. Each line is priced by the first rule that applies: a
     * formal type with a positive price cap, then current discounts when isDiscountableHistory is
     * set, otherwise the history row itself according to getHistoryDataUsage. Adding stops once
     * getMaxItems lines have been added, and a value of 0 or less means no limit. The line list,
     * totals and events are updated once at the end, and only if at least one line was added.
     * Returns the number added.
     */
    public int addReservedItems(ArrayList<OrderLine> products) {
        int result;
        if (products == null || products.size() == 0)
            result = 0;
        else {
            // список товаров
            ArrayList<DocumentItem> items = document.getLines();
            if (items == null)
                result = 0;
            else {
                // признак расчета скидок для строк истории
                boolean addedValue = settings.isDiscountableHistory();
                // максимальное количество товаров
                int maxLines = settings.getMaxItems();
                // счетчик строк
                int added = 0;
                // типы формальных документов
                ArrayList<DocumentType> formalTypes = settings.getFormalTypes();
                // поведение при переносе скидки
                int dataAction = settings.getHistoryDataUsage();
                // товар из справочника
                Merchandise product;
                // For maxLines 3, the fourth row sees added + 1 = 4 > 3 and ends the loop, and the
                // rows after it are never read. The limit counts only lines added in this call,
                // not lines already on the document.
                for (OrderLine line : products) {
                    // если превышен лимит, выходим
                    if (maxLines > 0 && added + 1 > maxLines)
                        break;
                    // товар из справочника
                    product = database.getProductById(line.productId);
                    // строка документа
                    DocumentItem item = new DocumentItem(document,
                            product);
                    // устанавливаем количество
                    item.quantity = line.quantity;
                    // формальный документ
                    if (formalTypes.contains(document.docType)
                            && product.priceCap > 0.0) {
                        // For formal types, a positive price cap overrides every discount. It is
                        // stored as a gross price with priceSource 1.
                        item.setGrossPrice(product.priceCap);
                        // With a price cap the history row's price and discounts are ignored
                        // entirely.
                        item.priceSource = 1;
                    }
                    // скидка для актуального документа
                    else if (addedValue) {
                        // priceSource records how the price was set: 1 for an explicit price, 2 for
                        // an amount off, 3 for a percentage. It is reset to 0 below when the
                        // result equals the list price.
                        PriceSuggestion price = findPrice(product);
                        // No suggestion keeps the list price as the net price. This happens when
                        // there is no client party, no discount types are configured or no
                        // discount matches.
                        if (price == null) {
                            item.setNetPrice(item.listPrice);
                        } else {
                            // если задан уровень цены
                            if (price.level >= -5 && price.level <= 9) {
                                // сохраняем его
                                item.priceLevel = price.level;
                                // пересчитываем цену
                                item.listPrice = PriceMath.roundToCents(product.priceForLevel
                                        (item.priceLevel)).doubleValue();
                            }
                            // The percentage and amount cases below use the list price possibly
                            // just replaced by the level price. Subtypes other than C, R and U
                            // leave both the constructor's price and priceSource unchanged.
                            switch (price.subType) {
                                case C:
                                    item.setNetPrice(price.price);
                                    item.priceSource = 1;
                                    break;
                                case R:
                                    item.setPercent(price.percent);
                                    item.priceSource = 3;
                                    break;
                                case U:
                                    // An amount off is floored at 0.01. A reduction of 12 on a
                                    // list price of 10 gives 0.01 rather than a zero or negative
                                    // price.
                                    item.setNetPrice(Math.max(0.01,
                                            item.listPrice - price.reduction));
                                    item.priceSource = 2;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // данные из истории
                    else {
                        // Mode 1 copies the historical percentage. Mode 2 takes the historical
                        // discount amount off today's list price: list 20 with discount 3 gives
                        // 17, never below 0. Any other mode copies the historical net price as an
                        // explicit price.
                        switch (dataAction) {
                            default:
                                item.setNetPrice (line.price);
                                item.priceSource = 1;
                                break;
                            case 2:
                                item.setNetPrice (Math.max(0.0,
                                        item.listPrice - line.discountAmount));
                                item.priceSource = 1;
                                break;
                            case 1:
                                item.setPercent (line.discountPercent);
                                item.priceSource = 3;
                        }
                    }
                    // если цена документа и цена со скидкой совпали
                    if (item.unitPrice == item.listPrice)
                        // режима нет
                        item.priceSource = 0;
                    // признак принятия заказа
                    boolean accepted = Values.firstNonNull(document.statusCode,-1)
                            .intValue() >= 0;
                    if (accepted) {
                        // резервируем
                        database.updateStock(item.merchandiseId, item.totalQuantity);
                        // обновляем
                        double totalQty = item.totalQuantity;
                        // Status is 1 when totalQuantity is 0 or less, 9 when quantity equals it
                        // and 3 otherwise. For example, quantity 4 with total 4 gives 9, and
                        // quantity 2 with total 4 gives 3.
                        item.status = totalQty > 0 ?
                                item.quantity == totalQty ? 9 : 3 : 1;
                        // пересчитываем
                        refreshItemStatus (item.merchandiseId);
                    }
                    // обновляем
                    setItemNew(product.rowId, true);
                    // добавляем
                    items.add (item);
                    // счетчик
                    ++added;
                }
                // если добавлен хотя бы один товар
                if (added > 0) {
                    // The list event comes before recalculation and the totals event comes after
                    // it, matching the order addItemsByFilter uses.
                    notifyObservers(null, 23);
                    document.recalculateTotals(settings);
                    notifyObservers(null, 22);
                }
                // The count includes every row turned into a line, whichever pricing rule it took.
                result = added;
            }
        }
        return result;
    }

    /**
     * Adds one line per catalogue row id, all with requestedQty. When quantities are limited by
     * stock, each is clipped to the product's stock and products with none are skipped, which does
     * not count toward the maximum. When the integer-unit setting is on and the unit name does not
     * end with a dot, the quantity is truncated, so 2.7 becomes 2. The historical price is used
     * only when the setting, licence feature 512 and the document type all allow it.
     */
    public int addItemsByIds(long[] ids, double requestedQty) {
        // Null or empty ids return 0 without touching the document or sending events.
        if (ids == null || ids.length == 0)
            return 0;
        // проверяем наличие списка
        ArrayList<DocumentItem> items = document.getLines();
        // Types without a line list return 0, so callers cannot tell this apart from "nothing
        // added".
        if (items == null)
            return 0;
        // признак поиска цен в истории
        boolean findHistPrice = settings.isHistoricalPriceDefault() &&
                LicenseManager.getInstance().hasFeature (512) &&
                document.docType.hasHistory();
        // признак ограничения количеств
        boolean limitedQty = document.docType.isChangingQuantities(settings) &&
                document.docType.hasLimitedQuantities(settings);
        // максимальное количество товаров
        int maxLines = settings.getMaxItems();
        // типы формальных документов
        ArrayList<DocumentType> formalTypes = settings.getFormalTypes();
        // поведение при переносе скидки
        int dataAction = settings.getHistoryDataUsage();
        // цена из истории
        OrderLine priceFromHistory;
        // счетчик строк
        int added = 0;
        // все строки
        for (long id : ids) {
            // если превышен лимит, выходим
            if (maxLines > 0 && added + 1 > maxLines)
                break;
            // товар
            Merchandise product = database.getProductByRowId(id);
            // Each product starts again from the requested quantity.
            double selectedQty = requestedQty;
            // если требуется изменение количеств
            if (limitedQty) {
                // вычисляем доступное количество
                selectedQty = Math.min(selectedQty, product.stock);
                // если остаток нулевой
                if (selectedQty <= 0)
                    // выходим
                    continue;
            }
            // новая строка
            DocumentItem item = new DocumentItem(document, product);
            // если дискретность единиц - целые числа
            if (settings.isNotIntegerAmountsUnit()
                    // единица измерения не оканчивается на точку
                    && item.unitName != null && !item.unitName
                    .trim().endsWith("."))
                selectedQty = (int) selectedQty;
            // устанавливаем количество
            item.quantity = selectedQty;
            // формальный документ
            if (formalTypes.contains(document.docType) &&
                    product.priceCap > 0.0) {
                // This is the same cap rule as in addReservedItems. For capped products the
                // history lookup is skipped entirely, so findHistPrice has no effect on them.
                item.setGrossPrice(product.priceCap);
                item.priceSource = 1;
            } else {
                // пока ничего не нашли
                priceFromHistory = null;
                // если разрешен поиск цен в истории
                if (findHistPrice) {
                    // ищем последнюю строку истории по товару
                    ArrayList<OrderLine> history = database.getHistoryForProduct(document.clientId,
                            document.payerId != null && settings.isShowPayerHistory() ?
                                    document.payerId : null, product.code, -1);
                    // если что нашлось
                    if (history != null && !history.isEmpty()) {
                        // берем первый элемент
                        priceFromHistory = history.get(0);
                    }
                }
                // если в истории что-то нашли
                if (priceFromHistory != null) {
                    // по режиму переноса
                    switch (dataAction) {
                        default:
                            // The latest history row for this client wins over current discounts.
                            // The payer's history is included only when the document has a payer
                            // and isShowPayerHistory is on. Without a recognised mode, the
                            // historical net price is copied as an explicit price.
                            item.setNetPrice(priceFromHistory.price);
                            item.priceSource = 1;
                            break;
                        case 2:
                            // Mode 2 recomputes from the current list price. List 8 minus a
                            // historical discount of 10 gives 0, not -2.
                            item.setNetPrice(Math.max(0.0, item.listPrice -
                                    priceFromHistory.discountAmount));
                            item.priceSource = 1;
                            break;
                        // процент скидки
                        case 1:
                            // Mode 1 reuses the historical percentage against the current list
                            // price. The case has no break but is the last in the switch.
                            item.setPercent(priceFromHistory.discountPercent);
                            item.priceSource = 3;
                    }
                } else {
                    // цена со скидкой для документа
                    PriceSuggestion price = findPrice(product);
                    // Discounts are consulted only when history gave nothing, either because the
                    // history price is disabled or because no row exists for the product.
                    if (price == null)
                        item.setNetPrice(item.listPrice);
                    else {
                        // если задан уровень цены
                        if (price.level >= -5 && price.level <= 9) {
                            // сохраняем его
                            item.priceLevel = price.level;
                            // пересчитываем цену
                            item.listPrice = PriceMath.roundToCents
                                    (product.priceForLevel(item.priceLevel)).doubleValue();
                        }
                        switch (price.subType) {
                            case C:
                                item.setNetPrice(price.price);
                                item.priceSource = 1;
                                break;
                            case R:
                                item.setPercent(price.percent);
                                item.priceSource = 3;
                                break;
                            case U:
                                // The floor of 0.01 keeps an amount-off price positive even when
                                // the reduction exceeds the list price.
                                item.setNetPrice(Math.max(0.01, item.listPrice - price.reduction));
                                item.priceSource = 2;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // если цена документа и цена со скидкой совпали
            if (item.unitPrice == item.listPrice)
                // режима нет
                item.priceSource = 0;
            // признак принятия заказа
            boolean accepted =  Values.firstNonNull(document.statusCode, -1).intValue() >= 0;
            // A null statusCode counts as -1, so stock is reserved only for documents whose status
            // is 0 or higher.
            if (accepted) {
                // резервируем
                database.updateStock(item.merchandiseId, item.totalQuantity);
                // обновляем
                double totalQty = item.totalQuantity;
                // The status rule is the same as in addReservedItems: 1 without a positive total,
                // 9 when quantity equals the total, otherwise 3.
                item.status = totalQty > 0 ?
                        item.quantity == totalQty ? 9 : 3 : 1;
                // пересчитываем
                refreshItemStatus (item.merchandiseId);
            }
            // обновляем
            setItemNew(product.rowId, true);
            // добавляем позицию
            items.add (item);
            // счетчик строк
            ++added;
        }
        // если добавлен хотя бы один товар
        if (added > 0) {
            notifyObservers(null, 23);
            document.recalculateTotals(settings);
            notifyObservers(null, 22);
        }
        // Products skipped for lack of stock are not counted, and they do not use up the maximum
        // line count.
        return added;
    }

    /**
     * Re-discounts the given lines. Mode 0 adds factor to each line's discount as a percentage
     * of the list price. Mode 1 discounts the current price again by factor. Mode 2 sets factor as
     * the percentage. Promotion lines, lines without a positive list price, and formal lines with
     * a price cap are skipped. The mode is remembered even when no line changed, but not after the
     * early returns for factor 0.
     */
    public int applyQuantityChange(ArrayList<DocumentItem> items, double factor, int mode) {
        // если позиции отсутствуют или их нет
        if (items == null || items.isEmpty())
            return 0;
        // счетчик изменений
        int result = 0;
        // типы формальных документов
        ArrayList<DocumentType> formalTypes = settings.getFormalTypes();
        // All three modes skip the same kinds of lines. Mode 2 also skips lines whose discount
        // already equals factor, so repeating it with the same value returns 0. An unknown mode
        // changes no line, yet it is still stored as the remembered mode below.
        switch (mode) {
            case 0:
                // если значение нулевое
                if (factor == 0)
                    // выходим без изменений
                    return 0;
                // For example, discount 5 with factor 3 gives 8% off the list price.
                for (DocumentItem item : items) {
                    // товар, имеющий скидку по акции
                    if (item.promotionName != null)
                        continue;
                    // цена нулевая
                    if (item.listPrice <= 0)
                        continue;
                    // товар из справочника
                    Merchandise product = database.getProductByRowId (item.merchandiseId);
                    // формальный документ
                    if (formalTypes.contains (document.docType) && product.priceCap > 0.0)
                        continue;
                    // суммарный процент скидки
                    double percent = item.discount + factor;
                    // цена со скидкой
                    double discountPrice = PriceMath.applyDiscount(percent, item.listPrice).doubleValue();
                    // цена с учетом ограничений
                    double priceAfterRestriction = PriceMath.resolvePrice(discountPrice,
                            item.listPrice, product, settings).doubleValue();
                    // When PriceMath.resolvePrice returns a price different from the plain
                    // discounted one, the line keeps the resolved price as an explicit price
                    // (priceSource 1). Otherwise it keeps the summed percentage (priceSource 3).
                    // The stored percentage is therefore never one that the resolved price does
                    // not match.
                    if (discountPrice != priceAfterRestriction) {
                        item.setNetPrice(priceAfterRestriction);
                        item.priceSource = 1;
                    } else {
                        item.setPercent(percent);
                        item.priceSource = 3;
                    }
                    if (item.unitPrice == item.listPrice)
                        item.priceSource = 0;
                    // Counts every line that was repriced, even when its price ended up the same
                    // as before.
                    ++result;
                }
                break;
            case 1:
                // если значение нулевое
                if (factor == 0)
                    // выходим без изменений
                    return 0;
                // все позиции
                for (DocumentItem item : items) {
                    // товар, имеющий скидку по акции
                    if (item.promotionName != null)
                        continue;
                    // цена нулевая
                    if (item.listPrice <= 0)
                        continue;
                    // товар из справочника
                    Merchandise product = database.getProductByRowId(item.merchandiseId);
                    // формальный документ
                    if (formalTypes.contains(document.docType) && product.priceCap > 0.0)
                        continue;
                    // скидка от цены со скидкой
                    double priceFromSource = PriceMath.applyDiscount(factor, item.unitPrice).doubleValue();
                    // учитываем ограничения на цену, если они есть
                    priceFromSource = PriceMath.resolvePrice(priceFromSource, item.listPrice, product,
                            settings).doubleValue();
                    // Mode 1 compounds on the current unitPrice rather than on the list price. Its
                    // result is always stored as an explicit price, unless it happens to equal the
                    // list price exactly.
                    item.setNetPrice(priceFromSource);
                    item.priceSource = 1;
                    if (item.unitPrice == item.listPrice)
                        item.priceSource = 0;
                    ++result;
                }
                break;
            case 2:
                // по всем позициям
                for (DocumentItem item : items) {
                    // товар, имеющий скидку по акции
                    if (item.promotionName != null)
                        continue;
                    // цена нулевая
                    if (item.listPrice <= 0)
                        continue;
                    // по этому товару процент уже такой
                    if (item.discount == factor)
                        continue;
                    // товар из справочника
                    Merchandise product = database.getProductByRowId(item.merchandiseId);
                    // формальный документ
                    if (formalTypes.contains(document.docType) && product.priceCap > 0.0)
                        continue;
                    // цена с применением скидки
                    double discountPrice = PriceMath.applyDiscount(factor, item.listPrice).doubleValue();
                    // учитываем ограничения на цену, если они есть
                    double priceFromSource = PriceMath.resolvePrice(discountPrice, item.listPrice, product,
                            settings).doubleValue();
                    // в зависимости от цены
                    if (discountPrice != priceFromSource) {
                        item.setNetPrice(priceFromSource);
                        item.priceSource = 1;
                    } else {
                        // Mode 2 stores factor itself as the line percentage, replacing any
                        // earlier discount rather than adding to it.
                        item.setPercent(factor);
                        item.priceSource = 3;
                    }
                    if (item.unitPrice == item.listPrice)
                        item.priceSource = 0;
                    ++result;
                }
        }
        // сохраняем режим
        dataStore.setRediscountMode(mode);
        // если есть что сохранить
        if (result > 0) {
            // пересчитываем все
            document.recalculateTotals(settings);
            // Totals are recalculated before either event, so listeners reacting to the totals
            // event or the list event see the new sums. Here the totals event comes first, unlike
            // the add methods.
            notifyObservers(null, 22);
            notifyObservers(null, 23);
            return result;
        }
        // Nothing changed, so there is no recalculation and no event, though the mode was still
        // saved.
        return 0;
    }

    /**
     * Before switching to another contractor, data tied to the old one is cleared. For cash types
     * other than KPS and KWS all payments are dropped. For selling types with linked documents, or
     * with wholesaleFlag 0 and getClientControl 2, the linked ids and all lines are dropped.
     * Setting the first contractor clears nothing. The new client is then set with party-field
     * sync, and for types with both payer and buyer those are derived from it.
     */
    public void setContractorById(long contractorId) {
        BaseParcelable currentSource = contractor;
        // Picking the row id already selected returns before anything is cleared and before any
        // event is sent.
        if (currentSource != null && currentSource.rowId == contractorId)
            return;
        // проверяем необходимость удалять позиции или платежи
        if (currentSource != null) {
            // если документ кассовый, но не KPS/KWS
            if (document.docType.isCashType() &&
                    document.docType != DocumentType.KPS &&
                    document.docType != DocumentType.KWS) {
                // получаем список платежей
                ArrayList<Settlement> payments = document.getCashPayments();
                // если список есть и не пустой
                if (payments != null && !payments.isEmpty()) {
                    // очищаем
                    payments.clear();
                    // пересчитываем
                    document.recalculateTotals(settings);
                    // уведомляем списки
                    notifyObservers(null, 23);
                    // уведомляем итоги
                    notifyObservers(null, 22);
                }
            }
            // если у документа есть позиции
            else if (document.docType.isSellingType() &&
                    (document.hasLinkedIds() || document.wholesaleFlag == 0 &&
                            settings.getClientControl() == 2)) {
                // снимаем идентификаторы
                if (document.linkedIds != null)
                    document.linkedIds = null;
                // получаем список строк
                ArrayList<DocumentItem> items = document.getLines();
                // если список есть и не пустой
                if (items != null && !items.isEmpty()) {
                    // очищаем
                    items.clear();
                    // пересчитываем
                    document.recalculateTotals(settings);
                    // уведомляем списки
                    notifyObservers(null, 23);
                    // уведомляем итоги
                    notifyObservers(null, 22);
                }
            }
        }
        // получаем контрагента по идентификатору строки
        Client client = database.getClientByRowId(contractorId);
        // новый контрагент
        setContractor(client, false);
        // если получен контрагент и документ поддерживает плательщика и покупателя
        if (client != null && document.docType.hasPayer() &&
                document.docType.hasBuyer()) {
            // A missing payerId, or one equal to the client's own id, makes the client its own
            // payer. A buyerId equal to payerId reuses that payer without a second lookup. For
            // example, client A with payerId B and buyerId B gets B as both payer and buyer.
            // Failed lookups fall back the same way.
            Client payer = null, recipient = null;
            // сначала находим плательщика по идентификатору
            if (client.payerId != null && !client.payerId.equals(client.id))
                payer = database.getClientById(client.payerId);
            // если плательщик отсутствует, заменяем на текущего клиента
            if (payer == null)
                payer = client;
            // по идентификатору находим покупателя
            if (client.buyerId != null && !client.buyerId.equals(client.payerId))
                recipient = database.getClientById(client.buyerId);
            // если покупатель отсутствует, заменяем на плательщика
            if (recipient == null)
                recipient = payer;
            // устанавливаем плательщика
            setPayer(payer, false);
            // и покупателя
            setBuyer(recipient, false);
        }
    }

    /**
     * Numbers the lines that share a product. For three lines of one product, the second line gets
     * " 2/3" and its position and count become 2 and 3. A product on a single line gets an empty
     * label and position and count 0. An item not in the list that shares a product with two lines
     * gets " 0/2", because number is only set on an identity match.
     */
    public String itemLabel(DocumentItem item) {
        int number = 0, count = 0;
        // получаем список строк
        ArrayList<DocumentItem> items = document.getLines();
        // если список есть
        if (items != null) {
            for (DocumentItem product : items) {
                if (product.merchandiseId == item.merchandiseId) {
                    ++count;
                    if (product == item)
                        number = count;
                }
            }
        }
        String label;
        if (count > 1) {
            item.position = number;
            item.count = count;
            label = " " + number + "/" + count;
        } else {
            item.count = item.position = 0;
            label = "";
        }
        return label;
    }

    /**
     * Synchronized on the controller, like addObserver. Removing a listener that was never added
     * does nothing.
     */
    public void removeObserver(DocumentChangeListener listener) {
        synchronized (this) {
            observers.remove(listener);
        }
    }

    /**
     * Sends the event to every listener except plugin; a null plugin reaches all of them. On the
     * main thread delivery is immediate and synchronous. From any other thread an ObserverNotifier
     * is posted, and it calls this method again on the main thread. The enabled flag is therefore
     * checked both when the event is posted and when it runs.
     */
    public void notifyObservers(DocumentChangeListener plugin, int property) {
        if (!notificationsEnabled)
            return;
        // в главном потоке уведомляем сразу, иначе через Handler
        if (mainHandler.getLooper() == Looper.myLooper()) {
            for (DocumentChangeListener observer : observers) {
                // plugin.equals decides which entry is skipped, so a listener with its own equals
                // can exclude listeners equal to it.
                if (plugin == null || !plugin.equals(observer))
                    observer.onChanged(property);
            }
        } else {
            mainHandler.post(new ObserverNotifier(this, plugin,
                    property));
        }
    }

    /**
     * Checks every line, with no product filter.
     */
    public int verifyStock() {
        return verifyStockLevels(null);
    }

    public ExchangeClient getExchangeClient() {
        return exchangeClient;
    }

    /**
     * Tries the buyer first, then the payer, then the contractor, and returns the first that is a
     * Client. Returns null when there is no document, the type has no payer, or no party is a
     * Client. A WarehouseParty contractor is never returned.
     */
    public Client getPayerParty() {
        if (document != null && document.docType.hasPayer()) {
            if (buyer instanceof Client)
                return (Client) buyer;
            if (payer instanceof Client)
                return (Client) payer;
            if (contractor instanceof Client)
                return (Client) contractor;
        }
        return null;
    }

    /**
     * Null both when there is no contractor and when the contractor is a WarehouseParty.
     */
    public Client getContractorParty() {
        BaseParcelable party = contractor;
        if (party instanceof Client)
            return (Client) party;
        return null;
    }

    /**
     * wholesaleFlag selects the party whose fields syncPartyFields copies and whose discounts
     * findPrice uses: 1 gives the payer, 2 the buyer, any other value the contractor. Throws
     * IllegalStateException when no document is set.
     */
    public BaseParcelable getActiveParty() {
        checkInitialized();
        switch (document.wholesaleFlag) {
            case 1: return payer;
            case 2: return buyer;
            default: return contractor;
        }
    }

    /**
     * Unlike getPayerParty, this never looks at the buyer. It tries the payer, then the
     * contractor, and needs a document whose type has a payer.
     */
    public Client getSecondaryParty() {
        if (document != null && document.docType.hasPayer()) {
            BaseParcelable party;
            if ((party = payer) instanceof Client)
                return (Client) party;
            if ((party = contractor) instanceof Client)
                return (Client) party;
        }
        return null;
    }

    /**
     * Rejects null with an exception and ignores repeat registrations. The check and the add run
     * under the same lock, so two threads cannot both add one listener.
     */
    public void addObserver(DocumentChangeListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Observer is null");
        // блокируем
        synchronized (this) {
            if (!observers.contains(listener)) {
                // добавляем
                observers.add(listener);
            }
        }
    }

    /**
     * Builds one combined percentage from all discounts for the active client and product, in the
     * order getDiscounts returns them. A discount carrying a price returns that price, rounded, at
     * once and discards whatever was accumulated. Percentages and reductions become a percentage
     * of the price at priceLevel: level -1 means they refer to basePrice, any other level means
     * the level price. Returns null without a Client party or without discounts.
     */
    private PriceSuggestion findRoundedPrice(Merchandise product,
                                             int priceLevel) {
        // getActiveParty is called twice. A WarehouseParty or a null party gives no client, so no
        // suggestion is made.
        Client client = getActiveParty() instanceof Client ? (Client) getActiveParty() : null;
        if (client == null)
            return null;
        // все доступные скидки
        ArrayList<PriceSuggestion> items = database.getDiscounts(client,
                product, true);
        if (items.isEmpty())
            return null;
        // цена по уровню цены документа
        double actualPrice = PriceMath.roundToCents(product.priceForLevel(priceLevel)).
                doubleValue();
        // суммарная скидка
        BigDecimal latestDiscount = BigDecimal.ZERO, newDiscount;
        // в списке
        for (PriceSuggestion item : items) {
            // если есть цена
            if (!Double.isNaN(item.price)) {
                // возвращаем ее
                PriceSuggestion suggestion = new PriceSuggestion(DiscountType.CT);
                // округляем
                suggestion.price = PriceMath.roundToCents(item.price).doubleValue();
                // A fixed price ends the search, so the mode and stop flag of this entry and of
                // any later entry are never read.
                return suggestion;
            }
            // если скидка
            if (!Double.isNaN(item.percent)) {
                // скидка от цены документа
                if (item.level != -1)
                    newDiscount = PriceMath.roundToCents(item.percent);
                else
                    // скидка от базовой цены в пересчете на цену документа
                    newDiscount = PriceMath.percentDifference(
                            PriceMath.applyDiscount(item.percent, product.basePrice), actualPrice);
            } else {
                // если корректировки нет, пропускаем
                if (Double.isNaN(item.reduction))
                    continue;
                // корректировка цены документа
                if (item.level != -1)
                    newDiscount = PriceMath.percentDifference(actualPrice - item.reduction, actualPrice);
                else
                    // корректировка базовой цены
                    newDiscount = PriceMath.percentDifference(product.basePrice - item.reduction,
                            actualPrice);
            }
            // Mode 0 adds percentages, so 10 then 5 gives 15. Mode 2 replaces the running total.
            // Mode 1 compounds: 10 then 20 gives 100 - (90 x 80 / 100) = 28. Other modes leave the
            // total unchanged, though stop is still honoured.
            switch (item.mode) {
                case 0:
                    latestDiscount = latestDiscount.add(newDiscount);
                    break;
                case 1:
                    // скидки накладываются одна на другую
                    BigDecimal hundred = PriceMath.HUNDRED;
                    // Each compounding step rounds half-up to two decimal places, so long chains
                    // can drift slightly from exact multiplication.
                    latestDiscount = hundred.subtract(hundred.subtract(latestDiscount)
                            .multiply(hundred.subtract(newDiscount))
                            .divide(hundred, 2, RoundingMode.HALF_UP));
                    break;
                case 2:
                    latestDiscount = newDiscount;
                    break;
            }
            // если нужно остановиться
            if (item.stop)
                break;
        }
        // The result is capped at 100 but has no lower bound here. If every entry lacked both
        // percent and reduction, the suggestion is 0 percent rather than null.
        PriceSuggestion suggestion = new PriceSuggestion(DiscountType.RK);
        suggestion.percent = Math.min(latestDiscount.doubleValue(), 100.0);
        return suggestion;
    }

    /**
     * Walks the discount types in the configured order and returns the first one that yields a
     * value. CT uses the product's fixed price when it is at least 0.01. RK always returns the
     * document discount. Other types take the first client discount with the same base type whose
     * value for the type's subtype is set. That PriceSuggestion object from getDiscounts is
     * returned itself, with its subType overwritten.
     */
    private PriceSuggestion findItemPrice(Merchandise product) {
        Client client = getActiveParty() instanceof Client ? (Client) getActiveParty() : null;
        // клиента нет, значит нет и скидки
        if (client == null)
            return null;
        // если список типов скидок не загружен
        if (priceTypes == null)
            // загружаем
            priceTypes = settings.getDiscountSequence();
        // если список типов пуст
        if (priceTypes.isEmpty())
            // выходим без скидок
            return null;
        // скидки товара
        ArrayList<PriceSuggestion> items = database.getDiscounts(client, product, false);
        // цикл по типам
        for (DiscountType type : priceTypes) {
            switch (type) {
                // фиксированная цена товара
                case CT:
                    // A fixed price below 0.01, including 0, counts as unset, and the next type in
                    // the sequence is tried.
                    if (product.fixedPrice < 0.01)
                        continue;
                    PriceSuggestion corrPrice = new PriceSuggestion(type);
                    corrPrice.price = product.fixedPrice;
                    return corrPrice;
                // скидка документа
                case RK:
                    // RK returns even when the document discount is 0, so types after RK in the
                    // sequence are never reached.
                    PriceSuggestion rkDiscount = new PriceSuggestion(type);
                    rkDiscount.percent = document.discount;
                    return rkDiscount;
                // все остальные скидки
                default:
                    // базовый тип искомой скидки, обозначенный в настройках
                    DiscountType.PriceModeOption baseType = type.getBaseType();
                    // ищем
                    for (PriceSuggestion item : items) {
                        // базовый тип скидки не совпал
                        if (item.baseType != baseType)
                            continue;
                        // дополнительный тип скидки
                        DiscountType.SubType subType = type.getSubType();
                        // A type without a subtype cannot match any discount, so every entry is
                        // skipped for it.
                        if (subType == null)
                            continue;
                        switch (subType) {
                            case C:
                                // C needs a price of at least 0.01, while R and U only need their
                                // value to be present, so a percentage or reduction of 0 still
                                // matches. Each continue here moves to the next discount of the
                                // same type.
                                if (Double.isNaN(item.price) || item.price < 0.01)
                                    continue;
                                break;
                            case R:
                                if (Double.isNaN(item.percent))
                                    continue;
                                break;
                            case U:
                                if (Double.isNaN(item.reduction))
                                    continue;
                                break;
                            default:
                                continue;
                        }
                        // сохраняем дополнительный тип скидки
                        item.subType = subType;
                        // требуемую скидку нашли
                        return item;
                    }
            }
        }
        // ничего не нашли
        return null;
    }

    /**
     * Checks that stock covers the quantities a promotion would add. Stock is not checked, and
     * true is returned, when reservation is off for the document kind, negative amounts are
     * allowed, or isReservationBlockAllowed accepts the status. ZA uses the order settings and
     * every other type uses the general ones. Only conditions matched by code (matchType 1) with a
     * positive quantity are checked.
     */
    private boolean meetsThresholds(Promotion promo, Discount discount,
                                    int count) {
        if (promo == null)
            throw new IllegalArgumentException ("Promotion is null");
        // если проверка остатков не требуется
        if (document.docType == DocumentType.ZA) {
            if (!settings.isOrderReservation() ||
                    settings.isOrderNegativeAmounts() ||
                    settings.isReservationBlockAllowed (document.statusCode))
                return true;
        } else {
            if (!settings.isAmountReservation() ||
                    settings.isNegativeAmounts() ||
                    settings.isReservationBlockAllowed (document.statusCode))
                return true;
        }
        double total;
        switch (promo.type) {
            case 0:
                // Type 0 checks both the item list and the group list against quantity times
                // count. Quantity 2 with count 3 needs at least 6 from computeLinePrice.
                for (PromotionEffect condition : promo.getItems()) {
                    // если кода нет или сопоставление не по коду
                    if (condition.code == null || condition.matchType != 1)
                        continue;
                    // если количество равно 0 или меньше
                    if (condition.quantity <= 0)
                        continue;
                    // товар
                    String productId = condition.code;
                    Merchandise product = database.getProductById(productId);
                    // доступное количество
                    total = PriceMath.computeLinePrice(document, product, settings, 0.0).doubleValue();
                    // выходим
                    if (total < condition.quantity * count)
                        return false;
                }
                for (PromotionEffect condition : promo.getGroups()) {
                    // если кода нет или сопоставление не по коду
                    if (condition.code == null || condition.matchType != 1)
                        continue;
                    // если количество равно 0 или меньше
                    if (condition.quantity <= 0)
                        continue;
                    // товар
                    String productId = condition.code;
                    Merchandise product = database.getProductById(productId);
                    // доступное количество
                    total = PriceMath.computeLinePrice(document, product, settings, 0.0).doubleValue();
                    // выходим
                    if (total < condition.quantity * count)
                        return false;
                }
                break;
            case 1:
                // Type 1 needs the selected threshold and checks only its groups, against the
                // plain quantity without multiplying by count.
                if (discount == null)
                    throw new IllegalArgumentException ("Threshold is null");
                for (PromotionEffect condition : discount.getGroups()) {
                    // если кода нет или сопоставление не по коду
                    if (condition.code == null || condition.matchType != 1)
                        continue;
                    // если количество равно 0 или меньше
                    if (condition.quantity <= 0)
                        continue;
                    // товар
                    String productId = condition.code;
                    Merchandise product = database.getProductById(productId);
                    // доступное количество
                    total = PriceMath.computeLinePrice(document, product, settings, 0.0).doubleValue();
                    // выходим
                    if (total < condition.quantity)
                        return false;
                }
        }
        return true;
    }

    /**
     * True when any line's id matches, ignoring case, the code of a condition that applyPromotion
     * would use (matchType 1, positive quantity). applyPromotion relies on it to refuse a
     * promotion whose products are already on the document.
     */
    private boolean hasPromotedItem(Promotion promo, Discount discount) {
        if (promo == null)
            throw new IllegalArgumentException ("Promotion is null");
        // список с документа
        ArrayList<DocumentItem> items = document.getLines();
        // если ничего не найдено
        if (items == null)
            return false;
        // смотрим тип акции
        switch (promo.type) {
            case 0:
                for (PromotionEffect action : promo.getItems()) {
                    // если кода нет или сопоставление не по коду
                    if (action.code == null || action.matchType != 1)
                        continue;
                    // если значение равно или меньше 0
                    if (action.quantity <= 0)
                        continue;
                    // все строки
                    for (DocumentItem item : items) {
                        // есть акционный товар
                        if (item.id.equalsIgnoreCase (action.code))
                            return true;
                    }
                }
                for (PromotionEffect action : promo.getGroups()) {
                    // если кода нет или сопоставление не по коду
                    if (action.code == null || action.matchType != 1)
                        continue;
                    // если значение равно или меньше 0
                    if (action.quantity <= 0)
                        continue;
                    // все строки
                    for (DocumentItem item : items) {
                        // есть акционный товар
                        if (item.id.equalsIgnoreCase (action.code))
                            return true;
                    }
                }
                break;
            case 1:
                if (discount == null)
                    throw new IllegalArgumentException ("Threshold is null");
                for (PromotionEffect action : discount.getGroups()) {
                    // если кода нет или сопоставление не по коду
                    if (action.code == null || action.matchType != 1)
                        continue;
                    // если значение равно или меньше 0
                    if (action.quantity <= 0)
                        continue;
                    // все строки
                    for (DocumentItem item : items) {
                        // есть акционный товар
                        if (item.id.equalsIgnoreCase (action.code))
                            return true;
                    }
                }
        }
        return false;
    }

    /**
     * True when at least one line refers to itemId, and false when the document has no line list.
     */
    private Boolean containsItem(long itemId) {
        ArrayList<DocumentItem> items = document.getLines();
        Integer count = 0;
        if (items != null) {
            for (DocumentItem position : items) {
                if (position.merchandiseId == itemId)
                    ++count;
            }
        }
        return count > 0;
    }

    /**
     * Derives one stored status for a product from all its lines. No matching lines returns null.
     * If the integer mean of the line statuses is 0, the result is 0. Otherwise the summed
     * quantities decide: 9 when quantity equals totalQuantity, 1 when quantity is positive and
     * totalQuantity is 0, 2 when quantity is 0 and totalQuantity is positive, and 3 for anything
     * else.
     */
    private Integer calculateItemStatus(long itemId) {
        // список строк
        ArrayList<DocumentItem> items = document.getLines();
        // totalStatus only records that some line matched. Its null value becomes the return value
        // when no line has the product.
        Integer totalCount = 0, totalStatus = null;
        int totalRemainder = 0;
        double totalStock = 0.0, totalQuantity = 0.0;
        int currentStatus;
        // если строки есть
        if (items != null) {
            for (DocumentItem position : items) {
                if (position.merchandiseId == itemId) {
                    // A line without a status counts as 0 toward the mean.
                    currentStatus = Values.firstNonNull(position.status, 0);
                    totalStatus = currentStatus;
                    ++totalCount;
                    // Statuses 3 and 0 sum to 3, and integer division by 2 gives a mean of 1, so
                    // the quantity checks decide. Statuses 0 and 1 give a mean of 0, and the
                    // method returns 0.
                    totalRemainder += currentStatus;
                    totalStock += position.totalQuantity;
                    totalQuantity += position.quantity;
                }
            }
        }
        // если статус не задан
        if (totalStatus == null)
            // выходим
            return totalStatus;
        // средний статус
        int meanStatus = totalRemainder / totalCount;
        // если 0
        if (meanStatus == 0)
            // ничего
            return meanStatus;
        // если количество совпадает с остатком
        return totalQuantity == totalStock ? 9 :
                // если нет остатка
                totalQuantity > 0 && totalStock == 0 ? 1 :
                        totalQuantity == 0 && totalStock > 0 ? 2 : 3;
    }

    /**
     * A null value clears the product's status column.
     */
    public void writeItemStatus(long itemId, Integer value) {
        getDatabase().execute("UPDATE towary SET status = ? WHERE _Id = ?",
                value, itemId);
    }

    /**
     * Passing false does not simply clear the flag. The column keeps 1 while any line still refers
     * to the product, for example after one of two lines of the same product is removed.
     */
    public void setItemNew(long itemId, Boolean isNew) {
        if (!isNew) {
            // выбираем, есть ли товар в документе
            isNew = containsItem(itemId);
        }
        getDatabase().execute("UPDATE towary SET nowy = ? WHERE _Id = ?",
                isNew ? 1 : 0, itemId);
    }

    /**
     * Writes null when no line has the product, which clears the stored status.
     */
    public void refreshItemStatus(long itemId) {
        // пересчитываем статус
        Integer status = calculateItemStatus(itemId);
        // запрос на обновление
        getDatabase().execute("UPDATE towary SET status = ? WHERE _Id = ?",
                status, itemId);
    }

    /**
     * Warehouse types keep a WarehouseParty instead and ignore this call. Client contractors set
     * ownerId 1, and setWarehouseSource sets 2. Party fields are copied only when the call is not
     * restoring a saved document and the contractor is the active party (wholesaleFlag 0).
     */
    private void setContractor(Client newValue, boolean fromDocument) {
        if (document == null || document.docType.isWarehouseType())
            return;
        contractor = newValue;
        document.clientId = newValue == null ? null :
                newValue.id;
        document.ownerId = 1L;
        notifyObservers(null, 4);
        if (!fromDocument &&
                // данные берутся от контрагента
                document.wholesaleFlag == 0)
            syncPartyFields(newValue);
    }

    /**
     * Writes the whole current document as JSON. Errors are logged and swallowed, so callers get
     * no signal of failure. The parent folder is created first because the recovery folder may not
     * exist yet.
     */
    public void saveRecoveryFile() {
        if (document == null)
            return;
        File parent = recoveryFile.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        // serializeNulls keeps cleared fields in the file. serializeSpecialFloatingPointValues
        // lets NaN values, such as the GPS coordinates that setProperty(21, null) stores, be
        // written instead of failing.
        Gson writer = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create();
        Writer fw = null;
        try {
            fw = new BufferedWriter(new FileWriter(recoveryFile));
            writer.toJson(document, fw);
        } catch (JsonParseException | IOException e) {
            e.printStackTrace();
            FileLogger.logError(e);
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
    }

    /**
     * Only checks that the file exists; its content is not validated.
     */
    public boolean hasRecoveryFile() {
        return recoveryFile.exists();
    }

    public void deleteRecoveryFile() {
        if (recoveryFile.exists())
            recoveryFile.delete();
    }

    /**
     * Replaces the current document with the one in the recovery file and restores its parties
     * with fromDocument true, so the stored discount and terms are not overwritten by the parties'
     * values. Throws when the file is missing. A parse or I/O error is logged, and the current
     * document is left as it was and returned. A null parse result is logged and returned as null.
     * The file is not deleted here.
     */
    public TransactionDocument recoverDocument() {
        if (!hasRecoveryFile())
            throw new RuntimeException("Recovery file not found");
        Gson reader = new GsonBuilder().create();
        Reader fr = null;
        try {
            fr = new BufferedReader(new FileReader(recoveryFile));
            document = reader.fromJson(fr, TransactionDocument.class);
            if (document == null)
                Log.e(FileLogger.TAG, "Document recovery failed");
            // если клиент задан
            if (document != null && !document.hasMarkedClientId()) {
                // восстанавливаем контрагентов документа
                setParties(document.clientId, document.payerId,
                        document.recipientId, true);
            }
        } catch (JsonParseException | IOException e) {
            e.printStackTrace();
            FileLogger.logError(e);
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
        return document;
    }

    public AppPreferences getDataStore() {
        return dataStore;
    }

    public AppDatabase getDatabase() {
        return database;
    }

    public BaseParcelable getPayer() {
        return payer;
    }

    public BaseParcelable getContractor() {
        return contractor;
    }

    public BaseParcelable getBuyer() {
        return buyer;
    }

    public ProfileConfig getSettings() {
        return settings;
    }

    /**
     * Counts lines whose product needs more than its stock, marking each such line and the product
     * row with status 0 and clearing stale statuses on the others. It returns 0 without checking
     * when the licence check fails, the type is not verifiable, the document is accepted, or
     * quantities are already limited by stock. onlyForItem restricts the check to one product.
     */
    public int verifyStockLevels(Long onlyForItem) {
        // проверка по лицензии
        boolean isStockCheckAllowed = LicenseManager.isActiveFor(2503);
        // значение статуса
        Integer stockStatus = 0;
        // License gate 2503 controls whether any stock check runs at all.
        if (!isStockCheckAllowed)
            return 0;
        // проверка по типу документа
        if (!document.docType.isStockVerifiable(settings))
            return 0;
        // признак принятия заказа
        boolean accepted = Values.firstNonNull(document.statusCode, -1).intValue() >= 0;
        // Accepted documents, with a status of 0 or more, have already reserved stock, so they are
        // not checked here.
        if (accepted)
            return 0;
        // если количества и так ограничены остатком
        if (document.docType.isChangingQuantities(settings, document.statusCode) &&
                document.docType.hasLimitedQuantities(settings))
            return 0;
        // список строк
        ArrayList<DocumentItem> items = document.getLines();
        // With no lines, only the given product's stored status is cleared, and only if one is
        // set.
        if (items == null || items.isEmpty()) {
            // если указан товар
            if (onlyForItem != null) {
                // его из БД
                Merchandise product = database.getProductByRowId(onlyForItem);
                // если статус был присвоен
                if (product != null && product.getField("status") != null)
                    // сбрасываем статус
                    writeItemStatus(product.rowId, null);
            }
            // Nothing to count, so no list event is sent.
            return 0;
        }
        // счетчик недостающих позиций
        int countMissing = 0;
        // товар из справочника
        Merchandise product;
        // все строки
        for (DocumentItem item : items) {
            // Comparing with onlyForItem unboxes the Long. Services (kind 1) and unknown products
            // are skipped after this filter.
            if (onlyForItem != null && item.merchandiseId != onlyForItem)
                continue;
            // товар из списка
            product = database.getProductByRowId (item.merchandiseId);
            // товар не найден или это услуга
            if (product == null || product.kind == 1)
                continue;
            // суммарное количество товара
            double totalQuantity = 0.0;
            // еще раз по всем строкам
            for (DocumentItem line : items) {
                // если не тот товар
                if (line.merchandiseId != item.merchandiseId)
                    continue;
                // сбрасываем статус
                line.status = null;
                // суммируем
                totalQuantity += line.quantity;
            }
            // если статус был присвоен
            if (product.getField("status") != null)
                // сбрасываем статус в БД
                writeItemStatus(product.rowId, null);
            // проверка количества
            if (totalQuantity <= product.stock)
                continue;
            // All lines of the short product were reset to null just above. They now get
            // stockStatus 0 together, so a product split over several lines is marked as a whole.
            for (DocumentItem line : items) {
                if (line.merchandiseId != item.merchandiseId)
                    continue;
                // невозможно отгрузить
                line.status = stockStatus;
            }
            // текущая строка не может быть отгружена
            ++countMissing;
            // countMissing grows once per line rather than per product. A short product on two
            // lines counts twice.
            writeItemStatus(product.rowId, stockStatus);
        }
        // обновляем список
        notifyObservers(null, 23);
        // The list event fires even when the count is 0, but never on the early returns above.
        return countMissing;
    }

    /**
     * Uses the document's current price level, so call it after numberPrice has been set.
     */
    public PriceSuggestion findPrice(Merchandise product) {
        return resolvePrice(product, document.numberPrice);
    }

    /**
     * isPrioritizedDiscounts selects between one combined percentage and the first matching
     * discount type. pricLevel is used only by the combined path.
     */
    public PriceSuggestion resolvePrice(Merchandise product, int pricLevel) {
        if (settings.isPrioritizedDiscounts())
            return findRoundedPrice(product, pricLevel);
        return findItemPrice(product);
    }

    /**
     * Returns the first line of the same product that comes after item in the list. Lines before
     * item are ignored. Returns null when item is not in the list or has no later duplicate.
     */
    public DocumentItem findDuplicateItem(DocumentItem item) {
        ArrayList<DocumentItem> items = document.getLines();
        if (items != null) {
            boolean searchOther = false;
            for (DocumentItem position : items) {
                if (position.merchandiseId != item.merchandiseId)
                    continue;
                // первый дубль
                if (searchOther)
                    return position;
                else if (position == item)
                    searchOther = true;
            }
        }
        return null;
    }

    /**
     * Builds a new document from a saved one. When type is given, the third argument becomes the
     * price level and action becomes 0. Action 2 copies only the parties and address, then
     * reprices lines from history or discounts. Other actions copy most header fields, and only
     * action 1 keeps the source's gross flag. Lines and payments are moved over, then checked
     * against the catalogue, stock and receivables. A toast reports any line or payment that was
     * dropped or reduced.
     */
    public TransactionDocument openDocumentAs(long rowId, DocumentType type, int action) {
        int setNumberPrice;
        // открываемый документ
        TransactionDocument selected = database.getDocumentByRowId(rowId);
        if (type != null) {
            // при смене типа третий параметр задает уровень цены
            setNumberPrice = action;
            // Later checks compare action with 1 and 2, so a type change always takes the plain
            // copy path.
            action = 0;
        } else {
            // уровень цены получаем из документа
            setNumberPrice = selected.numberPrice;
            // тип документа берем из исходного документа
            type = selected.docType;
        }
        // перенесенный документ
        document = new TransactionDocument();
        document.docType = type;
        document.clientId = selected.clientId;
        document.ownerId = selected.ownerId;
        document.payerId = selected.payerId;
        document.recipientId = selected.recipientId;
        // тип действий
        document.sequenceNo = action;
        // Action 2 keeps the source's address but takes its gross flag from settings. Discount,
        // price level, payment terms, dealer and comment are left to the template and the parties.
        if (action == 2) {
            document.addressId = selected.addressId;
            // определяем признак цен с НДС
            document.withoutVat = settings.getGrossTypes().contains(type);
        } else {
            document.wholesaleFlag = selected.wholesaleFlag;
            document.discount = selected.discount;
            // уровень цены
            document.numberPrice = setNumberPrice;
            document.paymentType = selected.paymentType;
            document.paymentDays = selected.paymentDays;
            if (type == DocumentType.ZA) {
                document.realType = selected.realType;
                document.realDays = selected.realDays;
            }
            document.addressId = selected.addressId;
            // Only action 1 keeps the source's withoutVat. Every other action follows the gross
            // types in settings.
            if (action == 1) {
                // признак цен с/без НДС
                document.withoutVat = selected.withoutVat;
            } else {
                document.withoutVat = settings.getGrossTypes().contains(type);
            }
            document.dealerCode = selected.dealerCode;
            document.comment = selected.comment;
        }
        // если новый документ включен в режим отложенных
        if (settings.getSuspendedTypes().contains(type))
            // добавляем соответствующий признак
            document.flags |= 8;
        // переносим позиции
        ArrayList<DocumentItem> newItems = document.getLines();
        ArrayList<DocumentType> formalTypes = settings.getFormalTypes();
        if (newItems != null) {
            // загружаем список товаров
            database.loadDocumentItems(selected);
            // список строк
            ArrayList<DocumentItem> oldItems = selected.getLines();
            // если получен список позиций
            if (oldItems != null) {
                // The source's line objects are moved into the new document rather than copied,
                // with their row ids zeroed.
                for (DocumentItem line : oldItems) {
                    // удаляем идентификатор
                    line.rowId = 0L;
                    // добавляем в новый список строку
                    newItems.add(line);
                }
            }
        }
        // переносим оплаты
        ArrayList<Settlement> newPayments = document.getCashPayments();
        if (newPayments != null) {
            // загружаем расчеты
            database.loadDocumentPayments(selected);
            // список зачетов
            ArrayList<Settlement> oldPayments = selected.getCashPayments();
            // если получен список оплат
            if (oldPayments != null) {
                // Payments are moved the same way, with their document row id zeroed.
                for (Settlement line : oldPayments) {
                    // удаляем идентификатор
                    line.documentRowId = 0L;
                    // добавляем в новый список строку
                    newPayments.add(line);
                }
            }
        }
        // применяем настройки
        recalculator.applyTemplate(document);
        // признак изменения строк
        boolean isLineUpdates = false;
        // изменение уровня цены
        boolean actualPrice = selected.numberPrice != setNumberPrice;
        // признак ограничения количеств
        boolean limitChange = type.isChangingQuantities(settings) &&
                type.hasLimitedQuantities(settings);
        // признак корректировки остатков
        boolean changeStock = LicenseManager.getInstance().hasFeature(128);
        // признак установки ноль по умолчанию
        boolean zeroDefault = settings.isDefaultZeroVerificationAllowed(null, action);
        // признак использования цен из истории
        boolean findHistPrice = settings.isHistoricalPriceDefault() &&
                LicenseManager.getInstance().hasFeature (512) &&
                document.docType.hasHistory();
        // действие с ценой
        int dataAction = settings.getHistoryDataUsage();
        // документ переносится как документ проверки
        if (settings.isAnonymousVerificationAllowed(null, document.sequenceNo)) {
            // сохраняем исходный тип
            document.priceType = document.docType;
            // меняем на тип проверки
            document.docType = DocumentType.WER;
        }
        // For action 2, parties are set before lines are priced and with fromFetch false. Their
        // discount and price level are then copied into the document first, and findPrice below
        // uses them.
        boolean isRealizationType = action == 2;
        if (isRealizationType)
            setParties(document.clientId, document.payerId, document.recipientId,
                    false);
        // если по строкам
        if (document.getLines() != null) {
            // результат поиска цен из истории
            OrderLine priceFromHistory;
            // товар из списка документа
            Merchandise product;
            // все строки
            Iterator<DocumentItem> itemIterator = document.getLines().iterator();
            while (itemIterator.hasNext()) {
                // Each line is checked in order: a missing product removes the line, stock is
                // reserved, zero quantity is applied, the stock limit is applied, and the line is
                // repriced. Finally the formal price cap is set over any price chosen here,
                // without changing priceSource.
                DocumentItem item = itemIterator.next();
                // указанный товар из справочника
                product = database.getProductByRowId(item.merchandiseId);
                // товара нет - удаляем строку
                if (product == null) {
                    // A product no longer in the catalogue removes the line and marks the copy as
                    // partial.
                    itemIterator.remove();
                    isLineUpdates = true;
                    continue;
                }
                // если разрешена корректировка остатков
                if (changeStock)
                    database.updateStock(item.merchandiseId, item.totalQuantity);
                // если разрешена установка количества 0
                if (zeroDefault) {
                    // Quantities are zeroed before the stock limit check, so zeroed lines are
                    // never shrunk further.
                    item.quantity = 0.0;
                }
                // нет статуса
                item.status = null;
                // если изменение количеств ограничено остатком
                if (limitChange) {
                    // доступное количество
                    BigDecimal actualQuantity = PriceMath.computeLinePrice(document,
                            product, settings, 0.0);
                    // если остатка не хватает
                    if (actualQuantity.signum() < 0) {
                        // пересчитываем количество
                        item.quantity += actualQuantity.doubleValue();
                        // не ниже нуля
                        item.quantity = Math.max(item.quantity, 0.0);
                        // если нулевое количество
                        if (item.quantity == 0.0) {
                            // удаляем
                            itemIterator.remove();
                            // сбрасываем
                            setItemNew(product.rowId, false);
                            // A negative available amount shrinks the line. Quantity 10 with -3
                            // becomes 7, and with -12 it becomes 0, which removes the line and
                            // rechecks the product's nowy flag.
                            isLineUpdates = true;
                            continue;
                        }
                        isLineUpdates = true;
                    }
                }
                // если изменился уровень цены
                if (actualPrice) {
                    // если в строке есть акция
                    if (item.promotionName != null) {
                        // акционный товар удаляем
                        if (item.promotional) {
                            // After a price level change, promotional lines are removed. Other
                            // promoted lines lose their promotion and take the price of the new
                            // level.
                            itemIterator.remove();
                            isLineUpdates = true;
                            continue;
                        } else {
                            // иначе сбрасываем признаки
                            item.promotionName = null;
                            item.thresholdName = null;
                            item.previousPrice = 0.0;
                        }
                    }
                    // The level price is set without rounding to cents, unlike the discount path
                    // below.
                    item.priceLevel = setNumberPrice;
                    item.setNetPrice (item.listPrice =
                            product.priceForLevel(setNumberPrice));
                } else if (action == 2) {
                    // найденное значение цены
                    priceFromHistory = null;
                    // по признаку поиска
                    if (findHistPrice) {
                        // ищем последнюю строку истории по товару
                        ArrayList<OrderLine> history = database.getHistoryForProduct(document.clientId,
                                document.payerId != null && settings.isShowPayerHistory() ?
                                        document.payerId : null, product.code, -1);
                        // если что нашлось
                        if (history != null && !history.isEmpty()) {
                            // берем первый элемент
                            priceFromHistory = history.get(0);
                        }
                    }
                    // по режиму
                    if (priceFromHistory != null) {
                        // по режиму переноса
                        switch (dataAction) {
                            // For action 2 with the same price level, the latest history row wins
                            // over discounts. The same modes apply as in addItemsByIds.
                            default:
                                item.setNetPrice (priceFromHistory.price);
                                item.priceSource = 1;
                                break;
                            case 2:
                                item.setNetPrice (Math.max(0.0,
                                        item.listPrice - priceFromHistory.discountAmount));
                                item.priceSource = 1;
                                break;
                            case 1:
                                item.setPercent (priceFromHistory.discountPercent);
                                item.priceSource = 3;
                        }
                    } else {
                        // скидка для актуального документа
                        PriceSuggestion price = findPrice(product);
                        // Without history, discounts for the newly set parties decide. No
                        // suggestion keeps the list price.
                        if (price == null) {
                            item.setNetPrice(item.listPrice);
                        } else {
                            // если задан уровень цены
                            if (price.level >= -5 && price.level <= 9) {
                                // сохраняем его
                                item.priceLevel = price.level;
                                // пересчитываем цену
                                item.listPrice = PriceMath.roundToCents(product.priceForLevel
                                        (item.priceLevel)).doubleValue();
                            }
                            switch (price.subType) {
                                case C:
                                    item.setNetPrice(price.price);
                                    item.priceSource = 1;
                                    break;
                                case R:
                                    item.setPercent(price.percent);
                                    item.priceSource = 3;
                                    break;
                                case U:
                                    item.setNetPrice(Math.max(0.01,
                                            item.listPrice - price.reduction));
                                    item.priceSource = 2;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // если формальный документ и цена больше 0
                if (formalTypes.contains(type) && product.priceCap > 0)
                    // меняем цену
                    item.setGrossPrice(product.priceCap);
                // новая позиция
                setItemNew(product.rowId, true);
            }
        }
        // если по расчетам
        if (document.getCashPayments() != null) {
            // Each payment's receivable must still exist. Its amount is then zeroed, reset or
            // clipped to what is still owed.
            Iterator<Settlement> iterator = document.getCashPayments().iterator();
            Settlement settlement;
            Document bill;
            while (iterator.hasNext()) {
                settlement = iterator.next();
                // пытаемся найти счет
                bill = database.getSettlementByRowId(settlement.receivableRowId);
                // если не нашелся
                if (bill == null) {
                    iterator.remove();
                    isLineUpdates = true;
                    continue;
                }
                // Reservation is made with the payment's dueAmount against the bill id, under the
                // same feature 128 as stock.
                if (changeStock)
                    database.setReservation(bill.id, settlement.dueAmount);
                // если разрешена установка 0
                if (zeroDefault) {
                    // With zeroDefault on, every payment reaches the removal check at 0 and is
                    // dropped, unless action 2 resets it to the amount due just below.
                    settlement.amount = 0.0;
                }
                // если переносить счета
                if (isRealizationType) {
                    // устанавливаем остаток
                    settlement.amount = Math.max(bill.amountDue, 0.0);
                }
                // ограничиваем остатком
                if (bill.amountDue < settlement.amount) {
                    // Amount 150 against 100 still owed becomes 100. A negative amount owed
                    // becomes 0, and the payment is then removed.
                    settlement.amount = Math.max(bill.amountDue, 0.0);
                    isLineUpdates = true;
                }
                // проверяем сумму
                if (settlement.amount <= 0) {
                    // пустая оплата
                    iterator.remove();
                    isLineUpdates = true;
                }
            }
        }
        // The stock check runs before totals and parties are set, so it uses the line quantities
        // as adjusted above.
        verifyStock();
        // пересчитываем
        document.recalculateTotals(settings);
        // обновляем контрагентов
        setParties (document.clientId, document.payerId, document.recipientId, action == 1);
        // если документ перенесен не полностью
        if (isLineUpdates) {
            // One toast covers removed and reduced lines and payments alike. The method returns
            // normally either way.
            Toaster.makeText(context, R.string.toast_document_realization_partial,
                    Toast.LENGTH_LONG).show();
        }
        return document;
    }

    /**
     * Same as openDocumentAs without a type change, so action keeps its meaning and the price
     * level comes from the source.
     */
    public TransactionDocument openDocument(long rowId, int action) {
        // перегруженный метод
        return openDocumentAs(rowId, null, action);
    }

    /**
     * With rowId 0, the current in-memory document is checked again: unknown products are removed
     * and quantities are shortened by stock. Any other id loads that document with its lines,
     * payments and links, restores its parties, and for accepted documents reserves stock and
     * receivables again. A status of 0 has its template reapplied and its quantities and amounts
     * adjusted. Changes set the status to 3 and show a toast. verifyStock runs on both paths.
     */
    public TransactionDocument loadDocument(long rowId) {
        Integer partialStatus = 3;
        boolean isLineUpdates = false;
        Integer noStatus = 0;
        if (rowId == 0L) {
            // признак ограничения количеств
            boolean limitedQty = document.docType.isChangingQuantities(settings) &&
                    document.docType.hasLimitedQuantities(settings);
            // Only removed or shortened lines reach the flag below. Lines that pass the checks
            // continue before it.
            if (document.getLines() != null) {
                Iterator<DocumentItem> iterator = document.getLines().iterator();
                while (iterator.hasNext()) {
                    DocumentItem item = iterator.next();
                    Merchandise product = database.getProductByRowId(item.merchandiseId);
                    if (product == null) {
                        iterator.remove();
                    } else {
                        if (!limitedQty)
                            continue;
                        // доступное количество
                        BigDecimal available = PriceMath.computeLinePrice(document, product,
                                settings, 0.0);
                        if (available.signum() >= 0)
                            continue;
                        // Quantity 5 with -2 available becomes 3. With -7 available it becomes 0,
                        // which removes the line and rechecks the product's nowy flag.
                        item.quantity = Math.max(item.quantity + available.doubleValue(), 0.0);
                        if (item.quantity == 0.0) {
                            iterator.remove();
                            setItemNew(product.rowId, false);
                        }
                    }
                    isLineUpdates = true;
                }
            }
            if (isLineUpdates) {
                // Any change in this path sets status 3, without reapplying the template.
                document.statusCode = partialStatus;
                Toaster.makeText(context, R.string.toast_document_realization_partial,
                        Toast.LENGTH_LONG).show();
            }
            verifyStock();
            return document;
        }
        document = database.getDocumentByRowId(rowId);
        // документ открывается как документ проверки
        if (settings.isAnonymousVerificationAllowed(document.statusCode, null)) {
            // As in openDocumentAs, the original type is kept in priceType while the document is
            // handled as WER.
            document.priceType = document.docType;
            document.docType = DocumentType.WER;
        }
        document.modifiedDate = new Date();
        // Only value types load lines, and each product is flagged with nowy 1. getLines must be
        // non-null after loading for these types.
        if (document.docType.isValueType()) {
            database.loadDocumentItems(document);
            for (DocumentItem item : document.getLines())
                setItemNew(item.merchandiseId, true);
        }
        // Payments are loaded only for cash types, but links are loaded for every type.
        if (document.docType.isCashType())
            database.loadDocumentPayments(document);
        database.loadDocumentLinks(document);
        // Parties are restored with fromDocument true, so the saved discount and terms stay.
        if (!document.hasMarkedClientId())
            setParties(document.clientId, document.payerId, document.recipientId, true);
        // если заказ принят
        if (Values.firstNonNull(document.statusCode, -1).intValue() >= 0) {
            // Status 0 clears flag 8 and reapplies the template with keepId false before the lines
            // are checked.
            if (document.statusCode.intValue() == 0) {
                // снимаем признак отложенного документа
                document.flags &= ~8;
                recalculator.applyTemplateWith(document, false);
            }
            boolean limitedQty = document.docType.isChangingQuantities(settings, document.statusCode) &&
                    document.docType.hasLimitedQuantities(settings);
            boolean zeroDefault = settings.isDefaultZeroVerificationAllowed(document.statusCode, null);
            if (document.getLines() != null) {
                Iterator<DocumentItem> iterator = document.getLines().iterator();
                while (iterator.hasNext()) {
                    DocumentItem item = iterator.next();
                    Merchandise product = database.getProductByRowId(item.merchandiseId);
                    if (product == null) {
                        iterator.remove();
                        isLineUpdates = true;
                        continue;
                    }
                    // Every line of an accepted document reserves its stock again, and its status
                    // is defaulted and recalculated, before the status-0 adjustments.
                    database.updateStock(item.merchandiseId, item.totalQuantity);
                    item.status = Values.firstNonNull(item.status, noStatus);
                    refreshItemStatus(item.merchandiseId);
                    if (document.statusCode.intValue() == 0) {
                        if (zeroDefault) {
                            item.quantity = 0.0;
                        } else if (limitedQty) {
                            // доступное количество
                            BigDecimal available = PriceMath.computeLinePrice(document, product,
                                    settings, 0.0);
                            if (available.signum() < 0) {
                                item.quantity = Math.max(item.quantity + available.doubleValue(), 0.0);
                                // A shortened line gets status 2 and its product status is
                                // recalculated. The line stays even at quantity 0.
                                item.status = 2;
                                refreshItemStatus(item.merchandiseId);
                                isLineUpdates = true;
                            }
                        }
                    }
                }
            }
            if (document.getCashPayments() != null) {
                Iterator<Settlement> iterator = document.getCashPayments().iterator();
                while (iterator.hasNext()) {
                    Settlement settlement = iterator.next();
                    Document bill = database.getSettlementByRowId(settlement.receivableRowId);
                    if (bill == null) {
                        iterator.remove();
                        isLineUpdates = true;
                        continue;
                    }
                    // Each payment reserves its dueAmount and writes its status, defaulting to 0,
                    // to the receivable.
                    database.setReservation(bill.id, settlement.dueAmount);
                    settlement.status = Values.firstNonNull(settlement.status, noStatus);
                    database.setReceivableStatus(bill.id, settlement.status);
                    if (document.statusCode.intValue() == 0) {
                        // ограничиваем остатком
                        if (bill.amountDue < settlement.amount) {
                            settlement.amount = Math.max(bill.amountDue, 0.0);
                            isLineUpdates = true;
                        }
                        if (zeroDefault) {
                            settlement.amount = 0.0;
                            // With zeroDefault on, the amount stays 0 and the second clip is
                            // skipped.
                            continue;
                        }
                        if (bill.amountDue < settlement.amount) {
                            settlement.amount = Math.max(bill.amountDue, 0.0);
                            // A payment clipped to 0 marks both the payment and the receivable
                            // with status 2.
                            if (settlement.amount == 0.0) {
                                settlement.status = 2;
                                database.setReceivableStatus(bill.id, 2);
                            }
                            isLineUpdates = true;
                        }
                    }
                }
            }
            // Status 0 always becomes 3 after this pass. Other accepted statuses change only when
            // something was adjusted.
            if (document.statusCode.intValue() == 0)
                document.statusCode = partialStatus;
            if (isLineUpdates) {
                document.statusCode = partialStatus;
                Toaster.makeText(context, R.string.toast_document_realization_partial,
                        Toast.LENGTH_LONG).show();
            }
        }
        // Runs after loading, though it returns 0 at once for accepted documents.
        verifyStock();
        return document;
    }

    /**
     * Adds a promotion's lines, or discounts existing lines, factor times over. It refuses when
     * factor is below 1, the promotion is unavailable or already applied, its products are already
     * on the document, stock falls short, or the document is accepted. Type 0 adds the item lines
     * as normal lines and the group lines as promotional ones. Type 1 discounts matching existing
     * lines by the threshold's items and adds its group lines. Any failure rolls back through
     * removePromotion.
     */
    public boolean applyPromotion(Promotion promo, Discount threshold, int factor) {
        if (promo == null)
            throw new IllegalArgumentException ("Promotion is null");
        if (factor < 1)
            return false;
        boolean result = false;
        // проверяем все необходимое и выходим если что не так
        if (!promo.isAvailable() || promo.isApplied())
            return false;
        // если документ уже содержит акционный товар
        if (hasPromotedItem(promo, threshold))
            return false;
        // проверяем нужные остатки
        if (!meetsThresholds(promo, threshold, factor))
            return false;
        // признак принятия заказа
        boolean accepted = Values.firstNonNull(document.statusCode, -1).intValue() >= 0;
        // если заказ принят, выходим
        if (accepted)
            return false;
        // список строк
        ArrayList<DocumentItem> items = document.getLines();
        if (items == null)
            return false;
        // Counts lines added or discounted. The success bookkeeping below runs only when it is
        // above 0.
        int padding;
        switch (promo.type) {
            case 0:
                padding = 0;
                // applied while its lines are added, so removePromotion can roll them back
                promo.appliedCount = factor;
                // товары акции
                for (PromotionEffect action : promo.getItems()) {
                    // если нет кода или сопоставление не по коду, пропускаем
                    if (action.code == null || action.matchType != 1)
                        continue;
                    // значение равно или меньше 0
                    if (action.quantity <= 0)
                        continue;
                    // пытаемся найти описание товара
                    Merchandise product = database.getProductById (action.code);
                    // A missing product aborts the whole promotion. Lines already added are
                    // removed by removePromotion, which only acts because appliedCount was set
                    // first.
                    if (product == null) {
                        removePromotion(promo, threshold);
                        return false;
                    }
                    // строка документа
                    DocumentItem item = new DocumentItem(document, product);
                    // если количество задается в упаковках
                    if (promo.perUnit) {
                        // Quantity 2 with pack size 6 and factor 3 gives quantity 36 and 6
                        // packages.
                        item.quantity = action.quantity * item.packSize * factor;
                        item.packages = (int) (action.quantity * factor);
                    } else {
                        // Without perUnit, quantity 2 and factor 3 give 6 units, and packages is 6
                        // / 6 = 1 when the pack size is 6.
                        item.packages = (int) Math.floor((item.quantity =
                                action.quantity * factor) / item.packSize);
                    }
                    // применяем, если не получилось
                    if (!applyPromotionDiscount(action, item)) {
                        // удаляем все отработавшие скидки
                        removePromotion(promo, threshold);
                        // возвращаем сбой
                        return false;
                    }
                    // добавляем строку
                    items.add(item);
                    // счетчик
                    ++padding;
                }
                // акционные товары
                for (PromotionEffect action : promo.getGroups()) {
                    // если нет кода или сопоставление не по коду, пропускаем
                    if (action.code == null || action.matchType != 1)
                        continue;
                    // значение равно или меньше 0
                    if (action.quantity <= 0)
                        continue;
                    // пытаемся найти описание товара
                    Merchandise product = database.getProductById (action.code);
                    if (product == null) {
                        removePromotion(promo, threshold);
                        return false;
                    }
                    // строка документа
                    DocumentItem item = new DocumentItem(document, product);
                    // ограничение кратности акции
                    if (promo.limitMode == 1) {
                        // With limitMode 1 and a positive limit, factor is capped, and the capped
                        // value stays for later groups and for appliedCount.
                        if (promo.limit > 0)
                            factor = Math.min(promo.limit, factor);
                    }
                    // если количество задается в упаковках
                    if (promo.perUnit) {
                        item.quantity = action.quantity * item.packSize * factor;
                        item.packages = (int) (action.quantity * factor);
                    } else {
                        item.packages = (int) Math.floor((item.quantity =
                                action.quantity * factor) / item.packSize);
                    }
                    // есть акционное количество
                    item.promotional = true;
                    // применяем, если не получилось
                    if (!applyPromotionDiscount(action, item)) {
                        // удаляем все отработавшие скидки
                        removePromotion(promo, threshold);
                        // возвращаем сбой
                        return false;
                    }
                    // добавляем строку
                    items.add(item);
                    // счетчик
                    ++padding;
                }
                break;
            case 1:
                // Type 1 needs a threshold whose sortOrder is at least 100, which is also the
                // value set on it after success.
                if (threshold == null)
                    throw new IllegalArgumentException ("Threshold is null");
                // если порог не выполнен
                if (threshold.sortOrder < 100)
                    return false;
                padding = 0;
                // applied while its lines are added, so removePromotion can roll them back
                promo.appliedCount = factor;
                // все действия
                for (PromotionEffect action : threshold.getItems()) {
                    // Each threshold item discounts every line without a promotion. A null code
                    // matches all such lines. Otherwise, matchType 1 compares with the line id and
                    // other types compare with altCode. One line can be discounted by several
                    // items in turn.
                    for (DocumentItem item : items) {
                        // строки с акцией не трогаем
                        if (item.promotionName != null)
                            continue;
                        // если код задан и не совпадает с кодом строки
                        if (action.code != null && !TextUtils.equals(action.matchType == 1 ? item.id :
                                item.altCode, action.code))
                            // пропускаем
                            continue;
                        // применяем скидку
                        if (!applyPromotionDiscount(action, item)) {
                            // удаляем все отработавшие скидки
                            removePromotion(promo, threshold);
                            // возвращаем сбой
                            return false;
                        }
                        // счетчик
                        ++padding;
                    }
                }
                // акционные товары
                for (PromotionEffect action : threshold.getGroups()) {
                    // если нет кода или сопоставление не по коду, пропускаем
                    if (action.code == null || action.matchType != 1)
                        continue;
                    // значение равно или меньше 0
                    if (action.quantity <= 0)
                        continue;
                    // пытаемся найти описание товара
                    Merchandise product = database.getProductById (action.code);
                    if (product == null) {
                        removePromotion(promo, threshold);
                        return false;
                    }
                    // строка документа
                    DocumentItem item = new DocumentItem(document, product);
                    // ограничение кратности акции
                    if (promo.limitMode == 1) {
                        if (promo.limit > 0)
                            factor = Math.min(promo.limit, factor);
                    }
                    // если количество задается в упаковках
                    if (promo.perUnit) {
                        item.quantity = action.quantity * item.packSize * factor;
                        item.packages = (int) (action.quantity * factor);
                    } else {
                        item.packages = (int) Math.floor((item.quantity =
                                action.quantity * factor) / item.packSize);
                    }
                    // есть акционное количество
                    item.promotional = true;
                    // применяем, если не получилось
                    if (!applyPromotionDiscount(action, item)) {
                        // удаляем все отработавшие скидки
                        removePromotion(promo, threshold);
                        // возвращаем сбой
                        return false;
                    }
                    // добавляем строку
                    items.add(item);
                    // счетчик
                    ++padding;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown promotion type:" + promo.type);
        }
        // A successful type 1 promotion enables this threshold and disables every other threshold,
        // so only one threshold of a promotion is active at a time.
        if (padding > 0) {
            switch (promo.type) {
                case 0:
                    // запоминаем кратность
                    promo.appliedCount = factor;
                    break;
                case 1:
                    // запоминаем кратность
                    promo.appliedCount = factor;
                    // отмечаем порог примененным
                    threshold.enabled = true;
                    threshold.sortOrder = 100;
                    // The threshold itself is skipped here so it keeps the values just set.
                    for (Discount attempt : promo.getOtherThresholds()) {
                        if (threshold.equals(attempt))
                            continue;
                        // остальные пороги сбрасываем
                        attempt.enabled = false;
                        attempt.sortOrder = 0;
                    }
                    break;
            }
        }
        // nothing added or changed: the promotion stays unapplied
        if (padding == 0)
            promo.appliedCount = 0;
        // если были изменения, делаем пересчет
        if (padding > 0) {
            // Lines changed, so the list event is sent before recalculation and the totals event
            // after it.
            result = true;
            // оповещаем об изменении строк
            notifyObservers(null, 23);
            // пересчитываем итоги
            document.recalculateTotals(settings);
            // оповещаем об изменении итоговой суммы
            notifyObservers(null, 22);
        }
        return result;
    }

    /**
     * Returns the allowed payment term. A configured maximum of -1 or less gives 999. Otherwise
     * the result is the larger of the maximum and the active party's payment days, capped at 999.
     * For example, a maximum of 30 with a client at 45 days gives 45, and a maximum of 2000
     * without a party gives 999. The active party is cast to Client.
     */
    public int getMaxQuantity() {
        int maxValue, result;
        // если задано ограничение срока платежа
        if ((maxValue = settings.getMaxPaymentTerm()) > -1) {
            // контрагент документа
            Client contractor = (Client) getActiveParty();
            // если контрагент
            if (contractor != null) {
                // берем большее значение
                result = Math.max(contractor.paymentDays, maxValue);
                // не больше 999
                result = Math.min(result, 999);
            } else {
                result = Math.min(maxValue, 999);
            }
        } else {
            result = maxValue;
        }
        return result >= 0 ? result : 999;
    }

    /**
     * Undoes an applied promotion. For type 0, lines of the promotion without a threshold are
     * removed. For type 1, lines of this threshold are removed if promotional, or otherwise get
     * back their previous price. appliedCount is reset, a type 1 threshold is disabled, and the
     * list and totals are refreshed. Returns false only when the promotion was not applied.
     */
    public boolean removePromotion(Promotion promo, Discount discount) {
        if (promo == null)
            throw new IllegalArgumentException ("Promotion is null");
        // если скидка не применена
        if (!promo.isApplied())
            return false;
        // признак найденной скидки
        boolean result;
        // список документа
        ArrayList<DocumentItem> items = document.getLines();
        // счетчик
        int count;
        // по типу скидки
        switch (promo.type) {
            case 0: {
                count = 0;
                Iterator<DocumentItem> it = items.iterator();
                while (it.hasNext()) {
                    DocumentItem item = it.next();
                    // ищем строки по имени акции
                    if (!TextUtils.equals (item.promotionName, promo.id))
                        continue;
                    // строка привязана к порогу
                    if (item.thresholdName != null)
                        continue;
                    // удаляем без разбора
                    it.remove();
                    // Counted only to decide success. Type 0 lines tied to a threshold are left
                    // alone.
                    ++count;
                }
                break;
            }
            case 1: {
                if (discount == null)
                    throw new IllegalArgumentException ("Threshold is null");
                count = 0;
                Iterator<DocumentItem> it = items.iterator();
                while (it.hasNext()) {
                    DocumentItem item = it.next();
                    // ищем строки по имени акции
                    if (!TextUtils.equals (item.promotionName, promo.id))
                        continue;
                    // строка привязана к данному порогу
                    if (!TextUtils.equals (item.thresholdName, discount.total))
                        continue;
                    // если товар акционный - удаляем его
                    if (item.promotional) {
                        // Promotional lines were added by the promotion, so they are removed.
                        // Discounted lines stay with their price restored.
                        it.remove();
                    } else {
                        // иначе удаляем привязку к акции и убираем скидку
                        if (!applyPromotionDiscount(null, item))
                            continue;
                    }
                    ++count;
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown promotion type:" + promo.type);
        }
        // count starts at 0 and only grows, so every applied promotion that reaches this point is
        // reset and reported as removed, even when no line matched.
        result = count >= 0;
        // нашли и сбросили скидки
        if (result) {
            // тип акции
            switch (promo.type) {
                case 0:
                    // обнуляем счетчик
                    promo.appliedCount = 0;
                    break;
                case 1:
                    // сбрасываем счетчик
                    promo.appliedCount = 0;
                    // отключаем порог
                    discount.enabled = false;
                    break;
            }
            // уведомляем
            notifyObservers(null, 23);
            document.recalculateTotals(settings);
            notifyObservers(null, 22);
        }
        return result;
    }

    /**
     * With an action, records the promotion and threshold names and the current price, then sets
     * the price. Mode 0 sets a percentage, mode 1 takes an amount off, and mode 2 sets a price.
     * Modes 1 and 2 use the gross price when the action is gross. With null, restores
     * previousPrice and clears the promotion fields. Returns false only for a negative unit price,
     * which applyPromotion treats as a failure.
     */
    private boolean applyPromotionDiscount(PromotionEffect action, DocumentItem item) {
        boolean result = false;
        if (item == null)
            return result;
        // есть акция
        if (action != null) {
            // имя акции
            item.promotionName = action.promotionName;
            // имя порога
            item.thresholdName = action.thresholdName;
            // запоминаем исходную цену
            item.previousPrice = item.unitPrice;
            // в зависимости от режима
            switch (action.mode) {
                case 0:
                    // просто устанавливаем значение
                    item.setPercent (action.amount);
                    // Any other mode leaves the price unchanged but still records the promotion
                    // names and previousPrice.
                    item.priceSource = 3;
                    break;
                // Mode 1 takes the amount off the current price, the gross price if the action is
                // gross and the net price otherwise. The result is stored as an amount-off price
                // (priceSource 2).
                case 1:
                    // сумму вычитаем из имеющейся
                    if (action.gross)
                        item.setGrossPrice (PriceMath.difference(action.amount, item.grossPrice)
                                .doubleValue ());
                    else
                        item.setNetPrice (PriceMath.difference(action.amount, item.unitPrice)
                                .doubleValue());
                    item.priceSource = 2;
                    break;
                case 2:
                    // просто устанавливаем значение
                    if (action.gross)
                        item.setGrossPrice (action.amount);
                    else
                        item.setNetPrice (action.amount);
                    // An explicit price (priceSource 1) is set in mode 2.
                    item.priceSource = 1;
            }
        } else {
            // удаляем привязку к акции
            item.promotionName = null;
            // Restoring always sets an explicit price, so a line that held a percentage before the
            // promotion comes back as a fixed price.
            item.thresholdName = null;
            item.promotional = false;
            // восстанавливаем исходную цену
            item.setNetPrice(item.previousPrice);
            item.priceSource = 1;
            // сбрасываем значение
            item.previousPrice = 0.0;
        }
        // если цена совпадает с базовой
        if (item.unitPrice == item.listPrice)
            // сбрасываем
            item.priceSource = 0;
        // если цена в порядке
        if (item.unitPrice >= 0)
            // возвращаем успех
            result = true;
        // A price of exactly 0 still counts as success.
        return result;
    }

    /**
     * Rebuilds promotion state from the current lines, for example after a document is loaded,
     * then calls applyTo on each promotion. appliedCount comes from the first matching line:
     * perUnit quantity 36, pack size 6 and action quantity 2 give 3. Type 1 also marks the line's
     * threshold as enabled. An unknown type throws before any promotion is applied.
     */
    public void applyPromotions(ArrayList<Promotion> promotions) {
        // ссылка на список строк
        ArrayList<DocumentItem> items = document.getLines();
        if (items == null)
            return;
        // восстанавливаем состояние акций по строкам документа
        for (Promotion promo : promotions) {
            // тип акции
            switch (promo.type) {
                case 0:
                    for (DocumentItem item : items) {
                        if (!TextUtils.equals (item.promotionName, promo.id) ||
                                item.thresholdName != null)
                            continue;
                        PromotionEffect action;
                        // ищем действие акции для строки документа
                        if ((action = promo.findEffect(item.id, item.altCode,
                                item.promotional)) == null)
                            continue;
                        // вычисляем кратность
                        if (promo.perUnit)
                            promo.appliedCount = (int) (item.quantity / item.packSize / action.quantity);
                        else
                            promo.appliedCount = (int) (item.quantity / action.quantity);
                        // Only the first matching line sets the count, which is truncated to an
                        // integer.
                        break;
                    }
                    break;
                case 1:
                    for (DocumentItem item : items) {
                        if (!TextUtils.equals (item.promotionName, promo.id))
                            continue;
                        // порог в строке не задан
                        if (item.thresholdName == null)
                            continue;
                        // порог акции
                        Discount threshold;
                        // если не удалось найти порог
                        if ((threshold = promo.findDiscount(item.thresholdName)) == null)
                            break;
                        PromotionEffect action;
                        // ищем действие порога для строки документа
                        if ((action = threshold.findItem(item.id, item.altCode,
                                item.promotional)) == null)
                            continue;
                        // отмечаем порог примененным
                        threshold.enabled = true;
                        // The same marking as applyPromotion uses on success, so the threshold
                        // reads as met and applied.
                        threshold.sortOrder = 100;
                        // вычисляем кратность
                        if (promo.perUnit)
                            promo.appliedCount = (int) (item.quantity / item.packSize / action.quantity);
                        else
                            promo.appliedCount = (int) (item.quantity / action.quantity);
                        break;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown promotion type:" + promo.type);
            }
        }
        // применяем акции к документу
        for (Promotion promo : promotions) {
            // Runs for every promotion, whether or not a line matched above.
            promo.applyTo(document);
        }
    }

    /**
     * Starts a new document of the given type and makes it current. The gross flag, wholesale mode
     * and suspended flag come from settings. The client's payer and buyer are looked up, the
     * template is applied, and type defaults are added. KP and KW with a reference receivable get
     * a payment for it, and KPS and KWS get one empty payment. Parties are then set with fromFetch
     * false, so their discount and terms are copied in.
     */
    public TransactionDocument createDocument (DocumentType type, String clientId, long reference) {
        TransactionDocument result;
        // типы документов с ценами брутто
        ArrayList<DocumentType> formalTypes = settings.getGrossTypes();
        // получаем документ
        document = result = new TransactionDocument();
        // устанавливаем тип
        result.docType = type;
        // признак цен брутто
        result.withoutVat = formalTypes.contains (type);
        // режим выбора контрагента по умолчанию
        result.wholesaleFlag = settings.getTradeConditionsEntity();
        // если новый документ включен в режим отложенных
        if (settings.getSuspendedTypes().contains(type))
            // добавляем соответствующий признак
            result.flags |= 8;
        // Without a client id both stay null and setParties clears every party.
        String recipientId = null, payerId = null;
        if (clientId != null) {
            // если необходим плательщик
            if (type.hasPayer()) {
                // A client without a payer is its own payer.
                payerId = database.queryString ("SELECT idplatnika "
                        + "FROM klienci WHERE id = ?", clientId);
                if (payerId == null)
                    payerId = clientId;
            }
            // если необходим покупатель
            if (type.hasBuyer()) {
                // The buyer falls back from the buyer column to the payer column to the client
                // itself.
                recipientId = database.queryString("SELECT idnabywcy "
                        + "FROM klienci WHERE id = ?", clientId);
                if (recipientId == null)
                    recipientId = database.queryString("SELECT idplatnika "
                            + "FROM klienci WHERE id = ?", clientId);
                if (recipientId == null)
                    recipientId = clientId;
            }
        }
        // применение шаблона
        recalculator.applyTemplate(result);
        switch (type) {
            case ZA:
            case ZD:
                // типы реализации
                ArrayList<DocumentType> revTypes = settings.getRealizationTypes();
                // ZA and ZD take the first realization type. The gross flag then follows that type
                // unless ZA itself is configured as gross. For ZD the check also looks at ZA.
                if (!revTypes.isEmpty()) {
                    // первый элемент
                    document.realType = revTypes.get(0);
                    // если для самого заказа признак брутто не задан
                    if (!formalTypes.contains (DocumentType.ZA))
                        // он определяется типом реализации
                        document.withoutVat = formalTypes.contains (document.realType);
                }
                break;
            case PO:
                // свой уровень цены
                document.numberPrice = -4;
                break;
            case WO:
            case WPO:
                // свой уровень цены
                document.numberPrice = -4;
                // срок реализации по умолчанию
                document.realDays = 60;
                break;
            case KP:
            case KW:
                // если задан исходный счет
                if (reference != -1L) {
                    // пытаемся найти счет
                    Document bill = database.getSettlementByRowId(reference);
                    // A reference that does not resolve to a receivable is ignored, and no payment
                    // is added.
                    if (bill != null) {
                        // список зачетов документа
                        ArrayList<Settlement> payments = document.getCashPayments();
                        // если список получен
                        if (payments != null) {
                            payments.add(new Settlement(document, bill));
                            // пересчитываем
                            document.recalculateTotals(settings);
                        }
                    }
                }
                break;
            case KPS:
            case KWS:
                // список зачетов документа
                ArrayList<Settlement> postings = document.getCashPayments();
                // если список получен
                if (postings != null) {
                    // sortOrder 999999 places this payment at the end of any sorting.
                    // setSettlementAmount and setProperty(17) read it as the first payment.
                    Settlement pair = new Settlement(document, null);
                    // в конец списка
                    pair.sortOrder = 999999;
                    // добавляем
                    postings.add(pair);
                    // пересчитываем
                    document.recalculateTotals(settings);
                }
                break;
            // These types share one fixed price level.
            case MP:
            case MW:
            case ZP:
            case LI:
            case IN:
            case WG:
            case RE:
            case WER:
            case PW:
            case RW:
                // свой уровень цены
                document.numberPrice = -1;
                break;
            default:
                break;
        }
        // контрагенты
        setParties(clientId, payerId, recipientId, false);
        return document;
    }

    /**
     * Resets numbering for the given types and writes the admin rows in one transaction.
     * endTransaction runs even when a step throws, and without the commit the changes are not
     * kept.
     */
    public void deleteDocuments(Set<DocumentType> types) {
        database.beginTransaction();
        try {
            database.resetNumbering(types);
            database.execute("REPLACE INTO admin VALUES (?, NULL)", "last_document");
            database.execute("REPLACE INTO admin VALUES (?, ?)", "lock_type", 2);
            database.commitTransaction();
        } finally {
            database.endTransaction();
        }
        // After the commit, the current document's id and number may now clash or be out of date,
        // so the template is reapplied. A null set is treated here as covering the current
        // document. Virtual types get no id or number events. KPS, KWS, DDZ and WPO count under
        // the base type whose counter they use.
        TransactionDocument current = document;
        // если удален тип текущего документа, обновляем его настройки
        if (current != null && (types == null || types.contains(current.docType) ||
                types.contains(current.docType.getBaseType()))) {
            // Runs only after a commit. If resetNumbering throws, the exception leaves before the
            // template is reapplied.
            recalculator.applyTemplate(document);
            // Virtual types get no id or number events, even though their template is reapplied.
            if (!document.docType.isVirtual()) {
                notifyObservers(null, 1);
                notifyObservers(null, 3);
            }
        }
    }

    /**
     * Replaces all lines with those of the given saved documents and stores the ids as the links.
     * Copied lines lose their row id and promotion fields and are tied to this document. Lines
     * that containsLine reports as already present are skipped. A null array clears the lines and
     * the links.
     */
    public void setLinkedDocuments(long[] documentIds) {
        ArrayList<DocumentItem> items = document.getLines();
        if (items == null)
            return;
        items.clear();
        if (documentIds != null) {
            for (long id : documentIds) {
                // строки связанного документа
                for (DocumentItem item : database.getPositionsForDocument(id)) {
                    // Zeroed row ids let the copies be stored as new lines of this document.
                    item.rowId = 0L;
                    item.documentRowId = document.rowId;
                    item.promotionName = null;
                    item.thresholdName = null;
                    item.promotional = false;
                    item.previousPrice = 0.0;
                    if (!document.containsLine(item))
                        items.add(item);
                }
            }
        }
        // Links are set even when the array is empty.
        document.linkedIds = documentIds;
        document.recalculateTotals(settings);
        notifyObservers(null, 23);
        notifyObservers(null, 22);
    }

    /**
     * Changing to another buyer clears all lines when the buyer drives the document (wholesaleFlag
     * 2), the type is selling and getClientControl is 2. Re-selecting the same row id does
     * nothing.
     */
    public void setBuyerById(long buyerId) {
        BaseParcelable buyer = this.buyer;
        if (buyer != null && buyer.rowId == buyerId)
            return;
        // если данные документа берутся от покупателя
        if (buyer != null && document.docType.isSellingType() &&
                document.wholesaleFlag == 2 &&
                settings.getClientControl() == 2) {
            // получаем список строк
            ArrayList<DocumentItem> items = document.getLines();
            // если список есть и не пустой
            if (items != null && !items.isEmpty()) {
                // очищаем
                items.clear();
                // пересчитываем
                document.recalculateTotals(settings);
                // уведомляем списки
                notifyObservers(null, 23);
                // уведомляем итоги
                notifyObservers(null, 22);
            }
        }
        // Party fields sync when wholesaleFlag is 2. A client without the buyer flag ends up as no
        // buyer.
        setBuyer(database.getClientByRowId(buyerId), false);
    }

    /**
     * Clears lines under the same rule as setBuyerById but for wholesaleFlag 1. Setting a payer
     * also sets the same client as buyer, so a separate buyer must be chosen afterwards.
     */
    public void setPayerById(long payerId) {
        BaseParcelable payer = this.payer;
        if (payer != null && payer.rowId == payerId)
            return;
        // если данные документа берутся от плательщика
        if (payer != null && document.docType.isSellingType() &&
                document.wholesaleFlag == 1 &&
                settings.getClientControl() == 2) {
            // получаем список строк
            ArrayList<DocumentItem> items = document.getLines();
            // если список есть и не пустой
            if (items != null && !items.isEmpty()) {
                // очищаем
                items.clear();
                // пересчитываем
                document.recalculateTotals(settings);
                // уведомляем списки
                notifyObservers(null, 23);
                // уведомляем итоги
                notifyObservers(null, 22);
            }
        }
        Client client = database.getClientByRowId(payerId);
        setPayer(client, false);
        // setBuyer checks its own flag, so a client that may pay but not buy leaves the buyer
        // empty.
        setBuyer(client, false);
    }

    /**
     * Same early return as the contractor setter. The warehouse is applied only for warehouse
     * types.
     */
    public void setWarehouseById(long newSource) {
        BaseParcelable current = contractor;
        if (current != null && current.rowId == newSource)
            return;
        setWarehouseSource (database.getWarehouseByRowId(newSource));
    }

    /**
     * Sets contractor, payer and buyer together with notifications turned off. Each null id clears
     * that party without an event. A payer id equal to the contractor id, or one not found, falls
     * back to the contractor. A buyer id equal to the payer id, or one not found, falls back to
     * the payer. Notifications are turned back on at the end, and nothing is sent for the changes
     * made in between.
     */
    private void setParties(String contractorId,
                            String payerId, String buyerId, boolean fromFetch) {
        notificationsEnabled = false;
        if (contractorId != null) {
            if (document.docType.isWarehouseType())
                setWarehouseSource(database.getWarehouseById(contractorId));
            else
                setContractor(database.getClientById(contractorId), fromFetch);
        } else
            contractor = null;
        if (payerId != null) {
            // The equal-id fallback avoids a second lookup. The contractor is cast to Client, so
            // warehouse documents are expected to carry no payer id.
            Client payerClient = TextUtils.equals(contractorId, payerId) ? null :
                    database.getClientById(payerId);
            // если плательщик не найден, берем контрагента
            setPayer(payerClient == null ? (Client) contractor : payerClient, fromFetch);
        } else
            payer = null;
        if (buyerId != null) {
            Client buyerClient = TextUtils.equals(payerId, buyerId) ? null :
                    database.getClientById(buyerId);
            // если покупатель не найден, берем плательщика
            setBuyer(buyerClient == null ? (Client) payer : buyerClient, fromFetch);
        } else
            buyer = null;
        // If a step above throws, notifications stay off until the next setParties.
        notificationsEnabled = true;
    }

    /**
     * Ignored when the type has no buyer. A client without flag 8 becomes no buyer, and the
     * document's recipientId is cleared to match.
     */
    private void setBuyer(Client newBuyer, boolean fromDocument) {
        if (document == null || !document.docType.hasBuyer())
            return;
        // если клиент не может быть покупателем
        if (newBuyer != null && (newBuyer.flags & 8) == 0)
            newBuyer = null;
        buyer = newBuyer;
        document.recipientId = newBuyer == null ? null :
                newBuyer.id;
        notifyObservers(null, 6);
        // Fields are copied only when the buyer drives the document (wholesaleFlag 2) and the call
        // is not restoring saved data.
        if (!fromDocument &&
                document.wholesaleFlag == 2) {
            syncPartyFields (newBuyer);
        }
    }

    /**
     * Ignored when the type has no payer. A client without flag 4 becomes no payer, and payerId is
     * cleared to match.
     */
    private void setPayer(Client newPayer, boolean isFromDocument) {
        if (document == null || !document.docType.hasPayer())
            return;
        // если клиент не может быть плательщиком
        if (newPayer != null && (newPayer.flags & 4) == 0)
            newPayer = null;
        payer = newPayer;
        document.payerId = newPayer == null ? null :
                newPayer.id;
        notifyObservers(null, 5);
        if (!isFromDocument &&
                document.wholesaleFlag == 1)
            syncPartyFields (newPayer);
    }

    /**
     * Only for warehouse types. It also clears the payer, and the document's payerId with it, and
     * sets ownerId 2.
     */
    private void setWarehouseSource(WarehouseParty newValue) {
        if (document == null)
            return;
        if (!document.docType.isWarehouseType())
            return;
        contractor = newValue;
        payer = null;
        document.clientId = newValue == null ? null :
                newValue.id;
        document.ownerId = 2L;
        document.payerId = null;
        notifyObservers(null, 4);
    }

    /**
     * Copies the party's discount, price level, payment days and payment type through setProperty,
     * so each change sends its own event. Payment type comes last, so an instant payment type
     * resets the days just copied to 0. Nothing is copied without a party or for types without a
     * payer.
     */
    private void syncPartyFields(Client source) {
        if (document == null || source == null || !document.docType.hasPayer())
            return;
        // скидка
        setProperty(10, source.discount);
        // уровень цены
        setProperty(9, source.priceLevel);
        // срок платежа
        setProperty(12, source.paymentDays);
        // вид оплаты
        setProperty(11, source.paymentType);
    }

    /**
     * Makes the given document current and restores its parties without copying party fields. A
     * null document leaves the old parties in place.
     */
    public void setDocument(TransactionDocument source) {
        this.document = source;
        if (source != null)
            setParties(source.clientId, source.payerId, source.recipientId, true);
    }

    /**
     * Changes one document field chosen by property, casting value to the expected type. Most
     * cases return early when the value is unchanged, so no event is sent. The event number sent
     * is the property number. Some cases cascade: a type change reapplies the template and sets
     * the gross flag, a payment type can reset the days, a realization type can change the gross
     * flag, and a wholesale change copies the active party's fields.
     */
    public void setProperty(int property, Object value) {
        switch (property) {
            case 2: {
                DocumentType type = (DocumentType)value;
                TransactionDocument document = this.document;
                if (document.docType == type)
                    return;
                document.docType = type;
                notifyObservers(null, property);
                recalculator.applyTemplate(this.document);
                notifyObservers(null, 1);
                // After a type change the template may alter the id, so event 1 is sent. The gross
                // flag then follows the new type through case 8, which recalculates only if the
                // flag changed.
                ArrayList<DocumentType> gross = settings.getGrossTypes();
                // проставляем цены нетто/брутто по типу документа
                setProperty(8, type.hasPermanentCalculationType() ||
                        gross.contains(type));
                break;
            }
            case 8: {
                boolean newValue = (boolean)value;
                TransactionDocument document = this.document;
                if (document.withoutVat == newValue)
                    return;
                // Totals depend on the net or gross basis, so they are recalculated and event 22
                // follows.
                document.withoutVat = newValue;
                notifyObservers(null, property);
                this.document.recalculateTotals(settings);
                notifyObservers(null, 22);
                break;
            }
            case 9: {
                int number = (int)value;
                TransactionDocument document = this.document;
                if (document.numberPrice == number)
                    return;
                // No repricing happens here; existing lines keep their prices.
                document.numberPrice = number;
                notifyObservers(null, property);
                break;
            }
            case 10: {
                double discount = (double)value;
                TransactionDocument document = this.document;
                if (document.discount == discount)
                    return;
                // Only the document field changes. Line prices are not recalculated.
                document.discount = discount;
                notifyObservers(null, property);
                break;
            }
            case 11: {
                PaymentType newType = (PaymentType)value;
                TransactionDocument document = this.document;
                if (document.paymentType == newType)
                    return;
                document.paymentType = newType;
                notifyObservers(null, property);
                boolean instantPayment;
                // если вид оплаты задан
                if (newType != null) {
                    // G resets the days only when isInstantCashPayment is on, while B, Z and C
                    // always do. A null type or any other type keeps them.
                    switch (newType) {
                        default:
                            instantPayment = false;
                            break;
                        case G:
                            instantPayment = settings.isInstantCashPayment();
                            break;
                        case B:
                        case Z:
                        case C:
                            instantPayment = true;
                    }
                } else
                    instantPayment = false;
                // если задан признак моментальной оплаты
                if (instantPayment) {
                    // сбрасываем срок платежа на 0
                    setProperty(12, 0);
                }
                break;
            }
            case 12: {
                int payMode = (int)value;
                TransactionDocument document = this.document;
                if (document.paymentDays == payMode)
                    return;
                // Values are not checked against getMaxQuantity here.
                document.paymentDays = payMode;
                notifyObservers(null, property);
                break;
            }
            case 13: {
                DocumentType type = (DocumentType)value;
                TransactionDocument document = this.document;
                if (document.realType == type)
                    return;
                document.realType = type;
                notifyObservers(null, property);
                ArrayList<DocumentType> gross = settings.getGrossTypes();
                // Only ZA documents not configured as gross take their gross flag from the
                // realization type.
                if (this.document.docType == DocumentType.ZA &&
                        !gross.contains(DocumentType.ZA))
                        setProperty(8, gross.contains(type));
                break;
            }
            case 14: {
                int realMode = (int)value;
                TransactionDocument document = this.document;
                if (document.realDays == realMode)
                    return;
                document.realDays = realMode;
                notifyObservers(null, property);
                break;
            }
            case 20: {
                String dealerCode = (String)value;
                if (TextUtils.equals(document.dealerCode, dealerCode))
                    return;
                document.dealerCode = dealerCode;
                notifyObservers(null, property);
                break;
            }
            // The comment is stored and announced even when unchanged.
            case 19:
                document.comment = (String)value;
                notifyObservers(null, property);
                break;
            case 15: {
                Address2 address = (Address2)value;
                String addressId;
                if (address != null)
                    addressId = address.id;
                else
                    addressId = null;
                // A null address and an address without an id both clear the field.
                if (TextUtils.equals(document.addressId, addressId))
                    return;
                document.addressId = addressId;
                notifyObservers(null, property);
                break;
            }
            // Only KPS and KWS take a free-text contractor. It is stored wrapped in the same
            // marker character on both sides, and the marker is stripped before the comparison. A
            // null value is stored as the bare markers. ownerId 0 is used here.
            case 16: {
                TransactionDocument document = this.document;
                // если неактуальный тип документа
                if (document.docType != DocumentType.KPS &&
                        document.docType != DocumentType.KWS)
                    return;
                String dcSection = document.clientId;
                String oldValue = dcSection != null ? dcSection.replace("\u00ff", "") : null;
                String newDcSection = (String)value;
                // если идентификатор такой же
                if (TextUtils.equals(oldValue, newDcSection))
                    return;
                if (newDcSection == null)
                    newDcSection = "";
                this.document.clientId = "\u00ff" + newDcSection + "\u00ff";
                this.document.ownerId = 0L;
                notifyObservers(null, property);
                break;
            }
            case 17: {
                TransactionDocument document = this.document;
                // если неактуальный тип документа
                if (document.docType != DocumentType.KPS &&
                        document.docType != DocumentType.KWS)
                    return;
                // получаем список платежей
                ArrayList<Settlement> payments = document.getCashPayments();
                if (payments == null)
                    return;
                // оплата
                Settlement payment = payments.get(0);
                // The label goes on the first payment, the one createDocument adds for these
                // types.
                String label = (String)value;
                // если значение такое же
                if (TextUtils.equals(label, payment.label))
                    return;
                payment.label = label;
                notifyObservers(null, property);
                break;
            }
            case 18: {
                double newQuantity = (double)value;
                TransactionDocument document = this.document;
                if (document.quantity == newQuantity)
                    return;
                // устанавливаем количество
                document.quantity = newQuantity;
                notifyObservers(null, property);
                break;
            }
            // A null location stores NaN coordinates and no date. No event is sent for this case.
            case 21: {
                Location location = (Location)value;
                if (location != null) {
                    document.gpsLatitude = location.getLatitude();
                    document.gpsLongitude = location.getLongitude();
                    document.deliveryDate = new Date(location.getTime());
                } else {
                    document.gpsLatitude =
                            document.gpsLongitude = Double.NaN;
                    document.deliveryDate = null;
                }
                break;
            }
            // Lets callers send the list and totals events without changing anything.
            case 22:
            case 23:
                notifyObservers(null, property);
                break;
            case 7: {
                int wholesaleFlag = (int)value;
                TransactionDocument document = this.document;
                if (document.wholesaleFlag == wholesaleFlag)
                    return;
                document.wholesaleFlag = wholesaleFlag;
                notifyObservers(null, property);
                // After a wholesale change the new active party's fields are copied. It is cast to
                // Client, and a null party copies nothing.
                syncPartyFields((Client)getActiveParty());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Spreads amount over the receivables in dueItems, in order, up to what each still owes.
     * Amount 150 over receivables owing 100 and 80 gives 100 to the first and 50 to the second.
     * Existing payments are topped up, and missing ones are added starting at 0. Accepted
     * documents reserve and store a status for each payment. Returns the number of payments added.
     * Zero amount or no ids returns 0 with no events.
     */
    public int applySettlements(long[] dueItems, double amount) {
        if (amount == 0 || dueItems == null || dueItems.length == 0)
            return 0;
        // новые
        int includeCount = 0;
        // список зачетов документа
        ArrayList<Settlement> postings = document.getCashPayments();
        // Callers must use a cash document; a missing payment list throws AssertionError.
        if (postings == null)
            throw new AssertionError("Settlements are null for cash document");
        // округленная сумма
        BigDecimal uamount = PriceMath.roundToCents(amount);
        // поиск по идентификатору
        Settlement existingStatement;
        Document bill;
        double rowId;
        // пока имеется сумма
        for (long id : dueItems) {
            // Stops once the remaining amount is used up. A negative amount stops at once but
            // still recalculates and sends the totals event.
            if (uamount.signum() <= 0)
                break;
            existingStatement = null;
            for (Settlement item : postings) {
                if (item.receivableRowId == id) {
                    existingStatement = item;
                    break;
                }
            }
            // доступно к оплате
            BigDecimal available = PriceMath.roundToCents(database.queryDouble
                    ("SELECT abs(dozaplaty) FROM rozrachunki WHERE rowid = " + id));
            // A new payment starts at 0 and gets what is owed, limited by the remaining amount. An
            // existing payment has its current amount taken off what is available first.
            if (existingStatement == null) {
                // пытаемся найти счет
                bill = database.getSettlementByRowId(id);
                existingStatement = new Settlement(document, bill);
                // но устанавливаем 0
                existingStatement.amount = 0;
                // добавляем зачет
                postings.add(existingStatement);
                // счетчик
                ++includeCount;
            } else {
                // если зачет есть, отнимаем сумму
                available = available.subtract(BigDecimal.valueOf(existingStatement.amount));
            }
            // если сумма меньше
            double subtract = Math.min(available.doubleValue(), uamount.doubleValue());
            // The available amount is rounded to cents, so the new amount is the old one plus at
            // most what is still owed.
            rowId = existingStatement.amount + subtract;
            // устанавливаем сумму
            existingStatement.amount = rowId;
            // вычитаем из суммы
            uamount = uamount.subtract(available);
            // признак принятия заказа
            boolean accepted = Values.firstNonNull(document.statusCode, -1).intValue() >= 0;
            if (accepted) {
                // резервируем
                database.setReservation(id, existingStatement.dueAmount);
                // обновляем
                double totalQty = existingStatement.dueAmount;
                // Status 1 when nothing is due, 9 when the amount equals dueAmount, 3 otherwise.
                existingStatement.status = existingStatement.dueAmount > 0 ?
                        existingStatement.amount == totalQty ? 9 : 3 : 1;
                // сохраняем статус
                database.setReceivableStatus(id, existingStatement.status);
            }
        }
        // пересчитываем
        document.recalculateTotals(settings);
        // уведомляем об изменении итогов
        notifyObservers(null, 22);
        // если появились новые счета
        if (includeCount > 0)
            // уведомляем, что список расчетов изменен
            notifyObservers(null, 23);
        return includeCount;
    }

    /**
     * Returns null unless the type is payable, so splitDocument gives null for the routed ordinals
     * of other types.
     */
    private TransactionDocument[] singleDocument(TransactionDocument document) {
        if (document == null || document.docType == null ||
                !document.docType.isPayableType())
            return null;
        return new TransactionDocument[]{ document };
    }

    /**
     * Used by getActiveParty, which many party and pricing methods rely on.
     */
    private void checkInitialized() {
        if (document == null)
            throw new IllegalStateException ("Transaction not initialized");
    }

    /**
     * Splits a WPO into a WO with the line quantities and a PO whose quantities come from
     * returns. For example, a line with quantity 5 and returns 2 gives 5 on the WO and
     * 2 on the PO. Only the PO gets a fresh template.
     */
    private TransactionDocument[] splitWpoDocument(TransactionDocument document) {
        if (document == null || document.docType != DocumentType.WPO)
            return null;
        final int devisionSize = 2;
        TransactionDocument[] result;
        ArrayList<TransactionDocument> sets = new ArrayList<>(devisionSize);
        // сначала отгрузка
        TransactionDocument briefcase = (TransactionDocument)document.clone();
        briefcase.docType = DocumentType.WO;
        // потом оприходование
        TransactionDocument bag = (TransactionDocument)document.clone();
        bag.docType = DocumentType.PO;
        // переводим на новые установки
        recalculator.applyTemplate(bag);
        // список строк
        ArrayList<DocumentItem> lines = briefcase.getLines();
        Iterator<DocumentItem> iterator;
        DocumentItem item;
        if (lines != null) {
            // все строки
            iterator = lines.iterator();
            // цикл
            while (iterator.hasNext()) {
                // строка
                item = iterator.next();
                // нулевое количество
                if (item.quantity <= 0.0) {
                    // удаляем строку
                    iterator.remove();
                } else {
                    // сбрасываем значение
                    item.returns = 0.0;
                }
            }
            // если остались строки
            if (!lines.isEmpty()) {
                // пересчитываем
                briefcase.recalculateTotals(settings);
                // добавляем
                sets.add(briefcase);
            }
        }
        // строки
        lines = bag.getLines();
        // Lines without a positive returns quantity are dropped from the PO.
        if (lines != null) {
            // все строки
            iterator = lines.iterator();
            // цикл
            while (iterator.hasNext()) {
                // строка
                item = iterator.next();
                // количество меньше 0 или 0
                if (item.returns <= 0.0) {
                    // пустая строка
                    iterator.remove();
                } else {
                    // возвращаем количество
                    item.quantity = item.returns;
                    // убираем из исходного
                    item.returns = 0.0;
                }
            }
            // если остались строки
            if (!lines.isEmpty()) {
                // пересчитываем
                bag.recalculateTotals(settings);
                // добавляем
                sets.add(bag);
            }
        }
        // если что-то вышло
        if (!sets.isEmpty()) {
            // The WO comes first when both halves have lines. A WPO whose lines have neither
            // quantity nor returns gives null.
            result = sets.toArray(new TransactionDocument[sets.size()]);
        } else
            result = null;
        return result;
    }

    /**
     * Splits a DDZ into a DD with the line quantities and a DZ whose quantities come from returns,
     * in the same way as splitWpoDocument. A line with quantity 3 and returns 1 gives 3 on the DD
     * and 1 on the DZ. Only the DZ gets a fresh template, and a half without lines is left out.
     */
    private TransactionDocument[] splitDdzDocument(TransactionDocument document) {
        if (document == null || document.docType != DocumentType.DDZ)
            return null;
        final int devisionSize = 2;
        TransactionDocument[] result;
        ArrayList<TransactionDocument> sets = new ArrayList<>(devisionSize);
        // сначала отгрузка
        TransactionDocument briefcase = (TransactionDocument)document.clone();
        briefcase.docType = DocumentType.DD;
        // потом возврат
        TransactionDocument bag = (TransactionDocument)document.clone();
        bag.docType = DocumentType.DZ;
        // переводим на новые установки
        recalculator.applyTemplate(bag);
        // список строк
        ArrayList<DocumentItem> lines = briefcase.getLines();
        Iterator<DocumentItem> iterator;
        DocumentItem item;
        if (lines != null) {
            // все строки
            iterator = lines.iterator();
            // цикл
            while (iterator.hasNext()) {
                // строка
                item = iterator.next();
                // нулевое количество
                if (item.quantity <= 0.0) {
                    // удаляем строку
                    iterator.remove();
                } else {
                    // сбрасываем значение
                    item.returns = 0.0;
                }
            }
            // если остались строки
            if (!lines.isEmpty()) {
                // пересчитываем
                briefcase.recalculateTotals(settings);
                // добавляем
                sets.add(briefcase);
            }
        }
        // строки
        lines = bag.getLines();
        if (lines != null) {
            // все строки
            iterator = lines.iterator();
            // цикл
            while (iterator.hasNext()) {
                // строка
                item = iterator.next();
                // количество меньше 0 или 0
                if (item.returns <= 0.0) {
                    // пустая строка
                    iterator.remove();
                } else {
                    // возвращаем количество
                    item.quantity = item.returns;
                    // убираем из исходного
                    item.returns = 0.0;
                }
            }
            // если остались строки
            if (!lines.isEmpty()) {
                // пересчитываем
                bag.recalculateTotals(settings);
                // добавляем
                sets.add(bag);
            }
        }
        // если что-то вышло
        if (!sets.isEmpty()) {
            // The DD comes first when both halves have lines, and null is returned when neither
            // has any.
            result = sets.toArray(new TransactionDocument[sets.size()]);
        } else
            result = null;
        return result;
    }

    /**
     * Posted by notifyObservers from other threads. It calls notifyObservers again on the main
     * thread, so the enabled flag and the current observer list are read when it runs, not when it
     * is posted.
     */
    private static final class ObserverNotifier implements Runnable {
        /**
         * A weak reference, so a pending post does not keep the controller alive. If the
         * controller is gone, the event is dropped.
         */
        private WeakReference<DocumentController> controllerRef;
        private DocumentChangeListener observer;
        private int eventType;

        public ObserverNotifier(DocumentController controller,
                                DocumentChangeListener observer, int eventType) {
            this.eventType = eventType;
            this.observer = observer;
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void run() {
            DocumentController target = controllerRef.get();
            if (target != null) {
                target.notifyObservers(observer, eventType);
            }
        }
    }

    /**
     * Lets a component hand its DocumentController to others without this class knowing who holds
     * it.
     */
    public interface ControllerHolder {
        DocumentController getController();
    }
}
