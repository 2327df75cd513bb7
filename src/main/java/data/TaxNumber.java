package data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Numer identyfikacji podatkowej (NIP / VAT UE) sprawdzony pod względem formatu kraju.
 */
public final class TaxNumber implements Parcelable {

	/** Formaty numerów VAT państw UE (bez prefiksu kraju), wg kodów używanych przez VIES. */
	private static final HashMap<String, Pattern> FORMATS = new HashMap<>(30);

	static {
		FORMATS.put("AT", Pattern.compile("U\\d{8}"));
		FORMATS.put("BE", Pattern.compile("[01]\\d{9}"));
		FORMATS.put("BG", Pattern.compile("\\d{9,10}"));
		FORMATS.put("CY", Pattern.compile("\\d{8}[A-Z]"));
		FORMATS.put("CZ", Pattern.compile("\\d{8,10}"));
		FORMATS.put("DE", Pattern.compile("\\d{9}"));
		FORMATS.put("DK", Pattern.compile("\\d{8}"));
		FORMATS.put("EE", Pattern.compile("\\d{9}"));
		FORMATS.put("EL", Pattern.compile("\\d{9}"));
		FORMATS.put("ES", Pattern.compile("[A-Z0-9]\\d{7}[A-Z0-9]"));
		FORMATS.put("FI", Pattern.compile("\\d{8}"));
		FORMATS.put("FR", Pattern.compile("[A-HJ-NP-Z0-9]{2}\\d{9}"));
		FORMATS.put("HR", Pattern.compile("\\d{11}"));
		FORMATS.put("HU", Pattern.compile("\\d{8}"));
		FORMATS.put("IE", Pattern.compile("\\d[A-Z0-9+*]\\d{5}[A-W][A-I]?"));
		FORMATS.put("IT", Pattern.compile("\\d{11}"));
		FORMATS.put("LT", Pattern.compile("\\d{9}|\\d{12}"));
		FORMATS.put("LU", Pattern.compile("\\d{8}"));
		FORMATS.put("LV", Pattern.compile("\\d{11}"));
		FORMATS.put("MT", Pattern.compile("\\d{8}"));
		FORMATS.put("NL", Pattern.compile("\\d{9}B\\d{2}"));
		FORMATS.put("PL", Pattern.compile("\\d{10}"));
		FORMATS.put("PT", Pattern.compile("\\d{9}"));
		FORMATS.put("RO", Pattern.compile("\\d{2,10}"));
		FORMATS.put("SE", Pattern.compile("\\d{12}"));
		FORMATS.put("SI", Pattern.compile("\\d{8}"));
		FORMATS.put("SK", Pattern.compile("\\d{10}"));
	}

	/** Numer bez odstępów i myślników, w postaci wpisanej przez użytkownika. */
	public final String value;
	/** Kod kraju wg VIES (np. PL, EL dla Grecji). */
	public final String countryCode;
	/** Numer bez prefiksu kraju. */
	public final String vatNumber;

	private TaxNumber(String value, String countryCode, String vatNumber) {
		this.value = value;
		this.countryCode = countryCode;
		this.vatNumber = vatNumber;
	}

	/**
	 * Sprawdza numer podatkowy dla kraju. Odstępy i myślniki są pomijane, a prefiks kraju na
	 * początku numeru jest dozwolony.
	 *
	 * @param text
	 * 		wpisany numer
	 * @param country
	 * 		kraj kontrahenta
	 * @return numer lub {@code null}, gdy nie pasuje do formatu kraju
	 */
	public static TaxNumber parse(CharSequence text, Locale country) {
		if (text == null || country == null || country.getCountry().length() == 0) return null;
		final String value = text.toString().replaceAll("[\\s-]", "").toUpperCase(Locale.US);
		String code = country.getCountry().toUpperCase(Locale.US);
		if ("GR".equals(code)) code = "EL";
		String number = value;
		if (number.startsWith(code)) number = number.substring(code.length());
		final Pattern format = FORMATS.get(code);
		if (format != null ? !format.matcher(number).matches() : !number.matches("[A-Z0-9]{2,15}"))
			return null;
		if ("PL".equals(code) && !hasValidPolishChecksum(number)) return null;
		return new TaxNumber(value, code, number);
	}

	private static boolean hasValidPolishChecksum(String number) {
		final int[] weights = {6, 5, 7, 2, 3, 4, 5, 6, 7};
		int sum = 0;
		for (int i = 0; i < weights.length; i++) {
			sum += weights[i] * (number.charAt(i) - '0');
		}
		return sum % 11 == number.charAt(9) - '0';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(value);
		dest.writeString(countryCode);
		dest.writeString(vatNumber);
	}

	public static final Parcelable.Creator<TaxNumber> CREATOR = new Parcelable.Creator<TaxNumber>() {
		@Override
		public TaxNumber createFromParcel(Parcel source) {
			return new TaxNumber(source.readString(), source.readString(), source.readString());
		}

		@Override
		public TaxNumber[] newArray(int size) {
			return new TaxNumber[size];
		}
	};
}
