package barcode;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum BarcodeFormat
{
	AZTEC,
	CODABAR,
	CODE_39,
	CODE_93,
	CODE_128,
	DATA_MATRIX,
	EAN_8,
	EAN_13,
	ITF,
	MAXICODE,
	PDF_417,
	QR_CODE,
	RSS_14,
	RSS_EXPANDED,
	UPC_A,
	UPC_E,
	UPC_EAN_EXTENSION;

	/**
	 * The formats printed on retail products, used when no formats are stored.
	 */
	public static final Set<BarcodeFormat> PRODUCT_FORMATS = Collections.unmodifiableSet(EnumSet.of(UPC_A, UPC_E, EAN_8, EAN_13, RSS_14));

	/**
	 * A null, empty or unknown name returns defaults.
	 */
	public static BarcodeFormat parse(String value, BarcodeFormat defaults)
	{
		if (value != null)
		if (value.length() != 0)
		{
			try { return BarcodeFormat.valueOf(value); }
			catch (IllegalArgumentException ex) {}
		}

		//no matching format
		return defaults;
	}
}
