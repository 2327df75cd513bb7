package data;

import app.util.PriceMath;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Zestawienie wartości dokumentu wg stawek VAT. Kluczem jest stawka w procentach: -1 oznacza
 * stawkę zwolnioną, inne wartości ujemne sprzedaż nieopodatkowaną.
 */
public final class TaxGroups extends TreeMap<Double, TaxGroups.TaxGroupTotals> {

	private static final long serialVersionUID = 1L;

	/** Sumy jednej stawki VAT. */
	public static final class TaxGroupTotals implements Serializable {

		private static final long serialVersionUID = 1L;

		/** Wartość netto. */
		public BigDecimal netSum = BigDecimal.ZERO;
		/** Kwota podatku. */
		public BigDecimal taxSum = BigDecimal.ZERO;
		/** Wartość brutto. */
		public BigDecimal grossSum = BigDecimal.ZERO;
	}

	/**
	 * Wypełnia zestawienie na nowo pozycjami dokumentu. Dla dokumentu liczonego od brutto sumowane
	 * są wartości brutto pozycji, a netto i podatek liczone od sumy stawki; w przeciwnym razie
	 * sumowane są wartości netto, a podatek i brutto liczone od sumy.
	 *
	 * @param document
	 * 		dokument, którego pozycje są sumowane
	 */
	public void fill(TransactionDocument document) {
		clear();
		final ArrayList<DocumentItem> lines = document.getLines();
		if (lines == null) return;
		final boolean fromGross = document.withoutVat;
		for (final DocumentItem line : lines) {
			TaxGroupTotals totals = get(line.markupRate);
			if (totals == null) {
				totals = new TaxGroupTotals();
				put(line.markupRate, totals);
			}
			if (fromGross)
				totals.grossSum = totals.grossSum.add(BigDecimal.valueOf(line.grossTotal()));
			else
				totals.netSum = totals.netSum.add(BigDecimal.valueOf(line.netTotal()));
		}
		for (final Entry<Double, TaxGroupTotals> entry : entrySet()) {
			final TaxGroupTotals totals = entry.getValue();
			// Stawki ujemne (zwolniona, nieopodatkowana) nie mają podatku.
			final BigDecimal factor = BigDecimal.ONE.add(BigDecimal.valueOf(Math.max(entry.getKey(), 0.0))
					.divide(PriceMath.HUNDRED));
			if (fromGross)
				totals.netSum = totals.grossSum.divide(factor, 2, RoundingMode.HALF_UP);
			else
				totals.grossSum = totals.netSum.multiply(factor).setScale(2, RoundingMode.HALF_UP);
			totals.taxSum = totals.grossSum.subtract(totals.netSum);
		}
	}
}
