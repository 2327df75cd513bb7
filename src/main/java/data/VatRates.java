package data;

/**
 * Stawki VAT zaprogramowane w drukarce fiskalnej, w kolejności jej grup podatkowych (A, B, C...).
 * Stawka -1 oznacza grupę zwolnioną, {@link Double#NEGATIVE_INFINITY} grupę nieaktywną.
 */
public final class VatRates {

	private final double[] rates;

	public VatRates(double[] rates) {
		this.rates = rates;
	}

	/**
	 * Zwraca numer grupy podatkowej drukarki o podanej stawce.
	 *
	 * @param rate
	 * 		stawka VAT w procentach, -1 dla zwolnionej
	 * @return indeks grupy lub -1, gdy drukarka nie ma takiej stawki
	 */
	public int indexOf(double rate) {
		if (rates == null) return -1;
		for (int i = 0; i < rates.length; i++) {
			if (Double.compare(rates[i], rate) == 0) return i;
		}
		return -1;
	}
}
