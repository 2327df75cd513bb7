package data;

import android.content.res.Resources;

import com.mayer.esale3.R;

import java.util.Locale;

public enum PaymentType
{
	G(R.string.payment_type_cash),     // cash
	P(R.string.payment_type_transfer), // bank transfer
	K(R.string.payment_type_credit),   // trade credit
	C(R.string.payment_type_card),     // card
	B(R.string.payment_type_voucher),  // voucher
	Z(R.string.payment_type_cod),      // cash on delivery
	S(R.string.payment_type_split);    // split payment

	private final int nameId;

	PaymentType(int nameId)
	{
		this.nameId = nameId;
	}

	/**
	 * Parsuje łańcuch i zwraca odpowiadającą mu formę płatności
	 * @param value łańcuch zawierający kod formy płatności
	 * @param defaultType forma zwracana w razie niepowodzenia
	 * @return forma płatności
	 */
	public static PaymentType parse(String value, PaymentType defaultType)
	{
		if (value == null || value.trim().length() == 0)
			return defaultType;

		try
		{
			return PaymentType.valueOf(value.trim().toUpperCase(Locale.US));
		}
		catch (IllegalArgumentException ex)
		{
			return defaultType;
		}
	}

	/**
	 * Zwraca nazwę formy płatności
	 * @param r zasoby zawierające teksty
	 * @return nazwa formy płatności
	 */
	public String getName(Resources r)
	{
		return r.getString(nameId);
	}
}
