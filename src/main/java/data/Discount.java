/*
 * Holds a promotion rule read from a database row or a Parcel and measures how far a
 * TransactionDocument satisfies it. calculatePercent matches document lines against
 * PromotionCondition objects, stores each condition's matched total in that condition, and scales
 * the totals against rate and each condition's minimum. The PromotionEffect lists are set only
 * through the package-private setters or a Parcel, and findItem searches one of them.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.PriceMath;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings("unused")
public final class Discount implements Parcelable {

	public String total;
	public String name;
	/** Tryb przeliczania kwot. */
	public int calcMode;
	public int sortOrder;
	/** Wartość, przy której promocja jest spełniona w 100%. */
	public double rate;

	public boolean enabled;

	private ArrayList<PromotionEffect> items;
	private ArrayList<PromotionEffect> groups;

	/**
	 * Reads columns 0 to 3 in this order. sortOrder, enabled and both PromotionEffect lists keep
	 * their defaults, so hasItems and hasGroups stay false until the setters run.
	 */
	public Discount(Cursor cur) {
		this.total = cur.getString(0);
		this.name = cur.getString(1);
		this.calcMode = cur.getInt(2);
		this.rate = cur.getDouble(3);
	}

	/**
	 * Sumuje wartości pozycji dokumentu pasujących do warunków z listy {@code conditions}
	 * i wylicza, w ilu procentach promocja została spełniona.
	 *
	 * @param doc dokument do przetworzenia, nie może być {@code null}
	 * @param conditions warunki promocji; w polu {@code sum} zapisywana jest suma pasujących pozycji
	 * @param usePerUnitValue licz ilość pozycji w opakowaniach (ilość dzielona przez wielkość opakowania)
	 * @return procent spełnienia promocji
	 */
	public int calculatePercent(TransactionDocument doc, ArrayList<PromotionCondition> conditions, boolean usePerUnitValue) {
		if ( doc == null )
			throw new IllegalArgumentException("Document is null");

		final ArrayList<DocumentItem> items = doc.getLines();
		if ( items == null || items.isEmpty() )
			return 0;

		if ( conditions == null || conditions.isEmpty() )
			return 0;

		if ( rate < 0 )
			return 0;

		// Works on a copy so lines can be removed as they are used up without touching the
		// document's own list.
		final ArrayList<DocumentItem> todo = new ArrayList<DocumentItem>(items);

				BigDecimal sum = BigDecimal.ZERO;
		for ( PromotionCondition cond : conditions )
			cond.sum = BigDecimal.ZERO;

		// Conditions are tried in list order, and each line counts toward at most the first
		// condition it matches. Lines that fail one condition stay for the next.
		for ( PromotionCondition cond : conditions ) {
			Iterator<DocumentItem> it = todo.iterator();
			while ( it.hasNext() ) {
				final DocumentItem item = it.next();

				// Lines already tied to a promotion are dropped and never counted.
				if ( item.promotionName != null ) {
					it.remove();
					continue;
				}

				// A condition with a null value matches every remaining line. Otherwise matchType
				// 1 compares the line id and any other matchType compares its altCode.
				if ( cond.value != null ) {
					final String aim =
							cond.matchType == 1 ? item.id : item.altCode;

					if ( !TextUtils.equals(cond.value, aim) )
						continue;
				}

				// A condition with a positive minimum collects its own total by quantity, or by
				// quantity per pack when usePerUnitValue is set, whatever calcMode says. Only
				// lines of conditions without a minimum feed the shared sum.
				if ( cond.minimum > 0 ) {
					if (usePerUnitValue)
						cond.sum = cond.sum.add(PriceMath.roundToThousandths(item.quantity / item.packSize));
					else
						cond.sum = cond.sum.add(PriceMath.roundToThousandths(item.quantity));
				}
				else {
					switch (calcMode) {
					case 0:
						if (usePerUnitValue)
							sum = sum.add(PriceMath.roundToThousandths(item.quantity / item.packSize));
						else
							sum = sum.add(PriceMath.roundToThousandths(item.quantity));
						break;

					case 1:
						sum = sum.add(PriceMath.weightedValue(item.unitPrice, item.quantity));
						break;

					case 2:
						sum = sum.add(PriceMath.weightedValue(item.grossPrice, item.quantity));
						break;
					}
				}

				// pozycja raz zaliczona nie jest brana pod uwagę przy kolejnych warunkach
				it.remove();
			}
		}

		// With rate 0 the shared part counts as fully met. Example: rate 200 and sum 50 give 25.
		int sumA = rate == 0.0 ? 100 : (int) (sum.doubleValue() * 100 / rate);

		// Each condition with a minimum caps the result. Minimum 10 with total 15 gives 150, so 25
		// stays, and any total below its minimum returns 0 at once.
		for ( PromotionCondition cond : conditions ) {
			if ( cond.minimum > 0 ) {
				if ( cond.sum.doubleValue() >= cond.minimum )
					sumA = Math.min(sumA, (int) (cond.sum.doubleValue() * 100 / cond.minimum));
				else
					return 0;
			}
		}

		return sumA;
	}

	/**
	 * Searches groups when group is true and items otherwise, and returns the first effect whose
	 * code equals barcode when its matchType is 1, or itemCode when it is not. A null barcode
	 * returns null even when itemCode would match.
	 */
	public PromotionEffect findItem(String barcode, String itemCode, boolean group) {
		if (barcode == null)
			return null;

		final ArrayList<PromotionEffect> items = group ? this.groups : this.items;
		if (items == null)
			return null;

		for ( PromotionEffect item : items ) {
			final String aim = item.matchType == 1 ? barcode : itemCode;
			if ( TextUtils.equals(aim, item.code) )
				return item;
		}

		return null;
	}

	public ArrayList<PromotionEffect> getItems() {
		return items;
	}

	public ArrayList<PromotionEffect> getGroups() {
		return groups;
	}

	public boolean hasItems() {
		return items != null && !items.isEmpty();
	}

	/**
	 * Only total and name decide equality, in line with hashCode, so equal objects may differ in
	 * their other fields.
	 */
	@Override
	public boolean equals(Object o) {
		if ( this == o )
			return true;

		if ( o instanceof Discount ) {
			final Discount other = (Discount) o;
			return TextUtils.equals(this.total, other.total) &&
					TextUtils.equals(this.name, other.name);
		}

		return false;
	}

	public boolean hasGroups() {
		return groups != null && !groups.isEmpty();
	}

	void setItems(ArrayList<PromotionEffect> items) {
		this.items = items;
	}

	void setGroups(ArrayList<PromotionEffect> groups) {
		this.groups = groups;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.total == null) ? 0 : this.total.hashCode());
		return prime * result + ((this.name == null) ? 0 : this.name.hashCode());
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.total);
		dest.writeString(this.name);
		dest.writeInt(this.calcMode);
		dest.writeInt(this.sortOrder);
		dest.writeDouble(this.rate);
		dest.writeInt(this.enabled ? 1 : 0);
		dest.writeTypedList(items);
		dest.writeTypedList(groups);
	}

	protected Discount(Parcel in) {
		this.total = in.readString();
		this.name = in.readString();
		this.calcMode = in.readInt();
		this.sortOrder = in.readInt();
		this.rate = in.readDouble();
		this.enabled = in.readInt() != 0;
		this.items = in.createTypedArrayList(PromotionEffect.CREATOR);
		this.groups = in.createTypedArrayList(PromotionEffect.CREATOR);
	}

	public static final Parcelable.Creator<Discount> CREATOR = new Parcelable.Creator<Discount>() {
		@Override
		public Discount createFromParcel(Parcel source) {
			return new Discount(source);
		}

		@Override
		public Discount[] newArray(int size) {
			return new Discount[size];
		}
	};
}
