package app.util;

import static java.lang.Double.POSITIVE_INFINITY;
import static java.lang.Math.min;

import content.ProfileConfig;
import data.DocumentItem;
import data.Merchandise;
import data.TransactionDocument;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * Metody użyteczne do obliczeń, custom rounding, itp.
 */
public final class PriceMath {

    /** Stała 100 dla obliczeń procentowych */
    public static final BigDecimal HUNDRED = new BigDecimal(100);

    /** Marża pokazywana, gdy brak ceny zakupu: 100% ceny, jak zwraca margin(..., false) */
    public static final BigDecimal DEFAULT_MARGIN = HUNDRED;

    //region round

    /**
     * Zaokrągla wartość do dwóch miejsc po przecinku, np. wartości netto czy brutto.
     */
    public static BigDecimal roundToCents(Number val) {
        return BigDecimal.valueOf(val.doubleValue()).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Zaokrągla wartość do trzech miejsc po przecinku, np. ilości.
     */
    public static BigDecimal roundToThousandths(Number val) {
        // Quantities round HALF_DOWN to three places, while amounts elsewhere round HALF_UP to
        // two.
        return BigDecimal.valueOf(val.doubleValue()).setScale(3, RoundingMode.HALF_DOWN);
    }

    //endregion

    //region difference

    /**
     * Wyznacza różnicę brutto - netto.
     *
     * @param netto Wartość netto
     * @param brutto Wartość brutto
     */
    public static BigDecimal difference(Number netto, Number brutto) {

        BigDecimal dNetto = roundToCents(netto);
        BigDecimal dBrutto = roundToCents(brutto);

        // Can be negative when netto exceeds brutto; nonNegativeDifference clamps to 0 instead.
        return dBrutto.subtract(dNetto).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Wyznacza nieujemną różnicę brutto - netto. Gdy brutto nie jest dodatnie lub różnica
     * jest ujemna, zwraca 0.
     *
     * @param netto Wartość netto
     * @param brutto Wartość brutto
     */
    public static BigDecimal nonNegativeDifference(Number netto, Number brutto) {

        BigDecimal dNetto = roundToCents(netto);
        BigDecimal dBrutto = roundToCents(brutto);

        if (dBrutto.signum() <= 0)
            return BigDecimal.ZERO;

        BigDecimal diff = dBrutto.subtract(dNetto);
        return diff.signum() < 0 ? BigDecimal.ZERO : diff.setScale(2, RoundingMode.HALF_UP);
    }

    //endregion

    //region percent

    /**
     * Zwiększa kwotę netto o podany procent w celu uzyskania wartości brutto.
     * Ujemny procent zwraca netto bez zmian.
     *
     * @param netto Wartość netto
     * @param percent Wartość procentu
     */
    public static BigDecimal applyMarkup(Number netto, Number percent) {

        BigDecimal dNetto = roundToCents(netto);
        // The percent is divided by 100 before rounding to cents, so fractional percents are lost:
        // 12.4 becomes 0.12, and netto 100.00 gives 112.00.
        BigDecimal dPercent = roundToCents(percent.doubleValue() / 100d);

        if (dPercent.signum() == -1)
            return dNetto;

        // Example: netto 100, percent 23 gives 1.23 * 100.00 = 123.00.
        return BigDecimal.ONE.add(dPercent).multiply(dNetto).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Zwiększa kwotę netto o podany narzut w celu uzyskania wartości brutto.
     *
     * @param netto Wartość netto
     * @param markup Wartość narzutu
     * @see #applyMarkup(Number, Number)
     */
    public static BigDecimal addMarkup(Number netto, Number markup) {
        return applyMarkup(netto, markup);
    }

    /**
     * Oblicza procentową różnicę netto - brutto, odniesioną do brutto (procentNetto == true)
     * lub do netto (procentNetto == false).
     *
     * Gdy którakolwiek z kwot nie jest dodatnia, zwraca 0 (true) lub 100 (false).
     *
     * @param netto Wartość netto
     * @param brutto Wartość brutto
     * @param procentNetto Dzielenie przez brutto (true) lub netto (false)
     * @return Procent
     */
    public static BigDecimal margin(Number netto, Number brutto, boolean procentNetto) {

        BigDecimal dNetto = roundToCents(netto);
        BigDecimal dBrutto = roundToCents(brutto);

        // Non-positive inputs return a fixed value, so the divisor below is never zero or
        // negative.
        if (dNetto.signum() <= 0 || dBrutto.signum() <= 0)
            return procentNetto ? BigDecimal.ZERO : HUNDRED;
        else
            return dNetto.subtract(dBrutto).multiply(HUNDRED)
                    .divide(procentNetto ? dBrutto : dNetto, 2, RoundingMode.HALF_UP)
                    .setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Oblicza różnicę brutto - netto w procentach od brutto. Gdy brutto jest zerem, zwraca 0.
     *
     * @param netto Wartość netto
     * @param brutto Wartość brutto
     * @return Procent
     */
    public static BigDecimal percentDifference(Number netto, Number brutto) {

        if (brutto.doubleValue() == 0)
            return BigDecimal.ZERO;

        BigDecimal dNetto = roundToCents(netto);
        BigDecimal dBrutto = roundToCents(brutto);

        // Example: netto 80, brutto 100 gives 20 * 100 / 100 = 20.00.
        return dBrutto.subtract(dNetto).multiply(HUNDRED)
                .divide(dBrutto, 2, RoundingMode.HALF_UP)
                .setScale(2, RoundingMode.HALF_UP);
    }

    //endregion

    //region dotaczanie

    //region markup

    /**
     * Pomniejsza kwotę brutto o podany procent w celu uzyskania wartości netto.
     * Ujemny procent zwraca brutto bez zmian.
     *
     * @param brutto Wartość brutto
     * @param procent Wartość procentu
     * @see #applyMarkup(Number, Number)
     */
    public static BigDecimal removeMarkup(Number brutto, Number procent) {

        BigDecimal dBrutto = roundToCents(brutto);
        // Same percent handling as applyMarkup, so 12.4 is treated as 12.
        BigDecimal dPercent = roundToCents(procent.doubleValue() / 100d);

        if (dPercent.signum() == -1)
            return dBrutto;

        // Reverses applyMarkup: brutto 123.00 with 23 gives 123.00 / 1.23 = 100.00.
        return dBrutto.divide(BigDecimal.ONE.add(dPercent), 2, RoundingMode.HALF_UP).setScale(2, RoundingMode.HALF_UP);
    }

    //endregion

    //region discount

    /**
     * Zwraca kwotę pomniejszoną o podany procent. Ujemny procent zwiększa kwotę.
     *
     * @param procent Wartość procentu
     * @param netto Kwota
     */
    public static BigDecimal applyDiscount(Number procent, Number netto) {

        BigDecimal dPercent = roundToCents(procent);
        BigDecimal dNetto = roundToCents(netto);

        // Example: 10 percent of 50.00 gives 90 * 50.00 / 100 = 45.00. A percent above 100 gives a
        // negative result.
        return HUNDRED.subtract(dPercent).multiply(dNetto).divide(HUNDRED, 2, RoundingMode.HALF_UP)
                .setScale(2, RoundingMode.HALF_UP);
    }

    //endregion

    //region price

    /**
     * Ogranicza cenę limitami wynikającymi z rabatów, ceny minimalnej, marży i kosztu towaru.
     *
     * @param priceVal Cena
     * @param badgePriceVal Cena bazowa, od której liczone są rabaty
     * @param muInfo Towar
     * @param profile Profil sprzedaży
     * @return Cena po uwzględnieniu limitów, nie mniejsza niż 0.01
     */
    public static BigDecimal resolvePrice(Number priceVal, Number badgePriceVal, Merchandise muInfo, ProfileConfig profile) {

        double price = roundToCents(priceVal).doubleValue();
        double badgePrice = roundToCents(badgePriceVal).doubleValue();

        // minDiscount collects the lower price limit and maxDiscount the upper one. Infinity means
        // no limit.
        double minDiscount = Double.POSITIVE_INFINITY;
        double maxDiscount = Double.POSITIVE_INFINITY;

        // Discount limits are skipped without a positive base price, since they are derived from
        // it.
        if (profile.isDiscountControl() && badgePrice > 0) {

            // Dolny limit ceny z rabatu towaru i maksymalnego rabatu profilu
            if (muInfo.maxDiscount < 100)
                minDiscount = min(minDiscount, applyDiscount(muInfo.maxDiscount, badgePrice).doubleValue());

            if (profile.getMaxDiscount() < 100)
                minDiscount = min(minDiscount, applyDiscount(profile.getMaxDiscount(), badgePrice).doubleValue());

            // Górny limit ceny z minimalnego rabatu profilu
            if (profile.getMinDiscount() < 100 && profile.getMinDiscount() > Double.NEGATIVE_INFINITY)
                maxDiscount = applyDiscount(profile.getMinDiscount(), badgePrice).doubleValue();
        }

        // A minimum price of 0 or less means the item has none.
        if (profile.isMinPriceControl() && muInfo.minPrice > 0)
            minDiscount = min(minDiscount, muInfo.minPrice);

        if (muInfo.purchasePrice > 0) {

            // Cena wynikająca z kosztu i marży towaru
            if (profile.isMarginControl() && !Double.isInfinite(muInfo.minMargin)) {

                // A profile margin of 1 treats the percent as margin on price; any other value
                // treats it as markup on cost. Cost 80 at 20 gives 100.00 or 96.00 respectively.
                double marginPrice = grossUp(muInfo.minMargin, muInfo.purchasePrice,
                        profile.getMargin() != 1).doubleValue();

                // grossUp returns 0 for a 100% margin, so that case adds no floor.
                if (marginPrice > 0)
                    minDiscount = min(minDiscount, marginPrice);
            }

            if (profile.isPriceControl())
                minDiscount = min(minDiscount, muInfo.purchasePrice);
        }

        // Gdy górny limit jest niższy od dolnego, staje się dolnym, a górnego brak
        double lowerLimit;
        double upperLimit;
        // Example: floor 90 and ceiling 85 give floor 85 and no ceiling, so the two limits never
        // conflict.
        if (maxDiscount < minDiscount) {
            lowerLimit = maxDiscount;
            upperLimit = POSITIVE_INFINITY;
        } else {
            lowerLimit = minDiscount;
            upperLimit = maxDiscount;
        }

        if (lowerLimit != POSITIVE_INFINITY && price < lowerLimit) price = lowerLimit;
        if (price > upperLimit) price = upperLimit;

        // Whatever the limits allow, the price never drops below 0.01.
        if (price < 0.01) price = 0.01;

        return roundToCents(price);
    }

    //endregion

    //region compute

    /**
     * Wylicza cenę na podstawie kosztu i procentu: jako narzut na koszt (toGross == true)
     * lub jako marżę liczoną od ceny (toGross == false). Dla marży 100% zwraca 0.
     *
     * @param brzegowy Wartość procentu
     * @param cena Koszt
     * @param toGross Czy procent jest narzutem
     * @return Wyliczona cena
     */
    public static BigDecimal grossUp(Number brzegowy, Number cena, boolean toGross) {

        BigDecimal dProfit = roundToCents(brzegowy);
        BigDecimal dPrice = roundToCents(cena);

        if (toGross) {

            // cena * (100 + x) / 100
            return dProfit.add(HUNDRED).multiply(dPrice).divide(HUNDRED, 2, RoundingMode.HALF_UP)
                    .setScale(2, RoundingMode.HALF_UP);

        } else {

            // cena * 100 / (100 - x)
            BigDecimal toShift = HUNDRED.subtract(dProfit);

            // A percent of 100 would divide by zero, so 0 is returned.
            if (toShift.signum() == 0)
                return BigDecimal.ZERO;

            // Example: cost 80 at 20 gives 100 * 80.00 / 80 = 100.00.
            return HUNDRED.multiply(dPrice).divide(toShift, 2, RoundingMode.HALF_UP)
                    .setScale(2, RoundingMode.HALF_UP);
        }
    }

    /**
     * Wylicza (netto - brutto) * procent z wynikiem zaokrąglonym do dwóch miejsc.
     *
     * @param procent Mnożnik
     * @param netto Odjemna
     * @param brutto Odjemnik
     */
    public static BigDecimal weightedDifference(Number procent, Number netto, Number brutto) {

        // Operands are rounded to three places and the multiplier to two; only the product is
        // rounded to two. (2.5 - 1) * 3 gives 4.50.
        BigDecimal dProc = roundToThousandths(netto);
        BigDecimal dBrt = roundToThousandths(brutto);
        BigDecimal dPercent = roundToCents(procent);

        return dProc.subtract(dBrt).multiply(dPercent).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Wylicza netto * procent.
     *
     * @param procent Mnożnik
     * @param netto Wartość
     */
    public static BigDecimal weightedValue(Number procent, Number netto) {

        int brutto = 0;
        // With brutto 0 the difference reduces to netto times procent.
        return weightedDifference(procent, netto, brutto);
    }

    //endregion

    //region positions

    /**
     * Oblicza stan towaru po uwzględnieniu jego pozycji w dokumencie i nowej ilości.
     *
     * @param doc Dokument, w którym wystąpiła edycja
     * @param mu Obiekt towaru edytowanego
     * @param prof Profil sprzedaży w użyciu
     * @param newQuantityVal Nowa ilość
     * @return Stan towaru
     */
    public static BigDecimal computeLinePrice(TransactionDocument doc, Merchandise mu,
                                              ProfileConfig prof, double newQuantityVal) {

        if (doc == null) throw new IllegalArgumentException("Document is null");
        if (mu == null) throw new IllegalArgumentException("Merchandise is null");
        if (prof == null) throw new IllegalArgumentException("Profile is null");

        BigDecimal amountOnStock = roundToThousandths(mu.stock);

        // Dla towaru rodzaju 1 zwracany jest sam stan
        if (mu.kind == 1)
            return amountOnStock;

        // Documents that do not change quantities return the plain stock.
        if (!doc.docType.isChangingQuantities(prof, doc.statusCode))
            return amountOnStock.setScale(3, RoundingMode.HALF_DOWN);

        BigDecimal sumInDoc = BigDecimal.ZERO;

        BigDecimal newToSell = roundToThousandths(newQuantityVal);

        // Suma ilości tego towaru w pozycjach dokumentu
        ArrayList<DocumentItem> linie = doc.getLines();

        // Sums every line of this merchandise, including the line being edited, so the old
        // quantity is replaced by the new one.
        if (linie != null)
            for (DocumentItem idi : linie)
                if (idi.merchandiseId == mu.rowId)
                    sumInDoc = sumInDoc.add(roundToThousandths(idi.quantity));

        switch (doc.docType) {

            case FK:
            case DD:
            case PR:
            case MW:
            case ZA:
                // Example: stock 10, lines total 3, new quantity 5 gives 10 - (3 - 5) = 12. The
                // next group gives 10 + (3 - 5) = 8.
                amountOnStock = amountOnStock.subtract(sumInDoc.subtract(newToSell));
                break;

            case DZ:
            case MP:
                amountOnStock = amountOnStock.add(sumInDoc.subtract(newToSell));
                break;

        }   // Pozostałe typy nie zmieniają stanu

        return amountOnStock.setScale(3, RoundingMode.HALF_DOWN);
    }

    //endregion

    //endregion
}
