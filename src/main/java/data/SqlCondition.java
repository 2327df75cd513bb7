/*
 * Turns one column test into a fragment of an SQLite WHERE clause. toSql picks a format through
 * operatorFormat from valueKind and operator, then normalises or quotes the value. For text
 * matches it passes the value through LikePatternBuilder, which builds a case-insensitive GLOB
 * pattern that also accepts the extra characters listed in its table.
 */
package data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.math.BigDecimal;

@SuppressWarnings("unused")
public final class SqlCondition implements Parcelable {

	public String table;
	public String column;
	public String value;
	public int operator;
	public int valueKind;
	public int flags;

	public SqlCondition() {
		this(null, null, null, 0, 0, 0);
	}

	public SqlCondition(String table, String column, String value, int operator, int valueKind) {
		this(table, column, value, operator, valueKind, 0);
	}

	public SqlCondition(String table, String column, String value, int operator, int valueKind, int flags) {
		this.table = table;
		this.column = column;
		this.value = value;
		this.operator = operator;
		this.valueKind = valueKind;
		this.flags = flags;
	}

	/**
	 * valueKind -1 inserts the value raw: operator 0 wraps it in IN (...), and other operators
	 * place it after the column. For valueKind 0, operators 0 to 2 match a prefix, substring or
	 * suffix and 3 an exact string. Any unlisted pair gives an empty format, so toSql returns an
	 * empty string.
	 */
	private String operatorFormat() {
		switch (valueKind) {
		case -1:
			return operator == 0 ? "%s IN (%s)" : "%s %s";

		case 0:
			switch (operator) {
			case 0:
				return "%s GLOB '%s*'";
			case 1:
				return "%s GLOB '*%s*'";
			case 2:
				return "%s GLOB '*%s'";
			case 3:
				return "%s == '%s'";
			}
			break;

		case 1:
			switch (operator) {
			case 0:
				return "%s == %s";
			case 1:
				return "%s != %s";
			case 2:
				return "%s > %s";
			case 3:
				return "%s >= %s";
			case 4:
				return "%s < %s";
			case 5:
				return "%s <= %s";
			}
			break;
		}

		return "";
	}

	public static String escapeLike(CharSequence nl) {
		return LikePatternBuilder.getInstance().toPattern(nl);
	}

	private static boolean isNumber(String s) {
		try {
			new BigDecimal(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * A null column gives null. A null value gives IS NULL for operator 0, IS NOT NULL for
	 * operator 1 and null otherwise.
	 */
	public String toSql() {
		if ( column == null )
			return null;

		if ( value == null ) {
			switch (operator) {
			case 0:
				return column + " IS NULL";
			case 1:
				return column + " IS NOT NULL";
			}

			return null;
		}

		String row2 = value;

		// For numbers, blank becomes 0, a leading dot gets a 0 in front and a trailing dot a 0
		// after it, so .5 becomes 0.5 and 3. becomes 3.0. Text whose trimmed copy still fails the
		// number check is quoted, with inner apostrophes doubled.
		switch (valueKind) {
		case 1:
			if (TextUtils.getTrimmedLength(value) == 0)
				row2 = "0";
			else {
				if (value.startsWith("."))
					row2 = "0" + value;
				else
					row2 = value;
				if (row2.endsWith("."))
					row2 += "0";
				if (!isNumber(row2.trim()))
					row2 = "'" + row2.replace("'", "''") + "'";
			}
			break;

		// Exact matches only double apostrophes, while the other text operators get the GLOB
		// pattern, which escapes apostrophes itself. Example: operator 1 with b d on column name
		// gives name GLOB '*[bB]*[dD]*'.
		case 0:
			if (operator != 3)
				row2 = LikePatternBuilder.getInstance().toPattern(value);
			else
				row2 = value.replace("'", "''");
			break;
		}
		return String.format(operatorFormat(), column, row2);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if ( this == o )
			return true;

		if (o instanceof SqlCondition) {
			SqlCondition other = (SqlCondition) o;
			return TextUtils.equals(this.table, other.table) &&
					TextUtils.equals(this.column, other.column) &&
					TextUtils.equals(this.value, other.value) &&
					this.flags == other.flags &&
					this.valueKind == other.valueKind &&
					this.operator == other.operator;
		}

		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.table == null) ? 0 : this.table.hashCode());
		result = prime * result + ((this.column == null) ? 0 : this.column.hashCode());
		result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
		result = prime * result + this.flags;
		result = prime * result + this.valueKind;
		return prime * result + this.operator;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.table);
		dest.writeString(this.column);
		dest.writeString(this.value);
		dest.writeInt(this.operator);
		dest.writeInt(this.valueKind);
		dest.writeInt(this.flags);
	}

	protected SqlCondition(Parcel in) {
		// Java evaluates arguments left to right, so these reads line up with the order
		// writeToParcel writes.
		this(in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt());
	}

	public static final Parcelable.Creator<SqlCondition> CREATOR = new Parcelable.Creator<SqlCondition>() {
		@Override
		public SqlCondition createFromParcel(Parcel source) {
			return new SqlCondition(source);
		}

		@Override
		public SqlCondition[] newArray(int size) {
			return new SqlCondition[size];
		}
	};

	private static final class LikePatternBuilder {

		private static LikePatternBuilder instance;

		/**
		 * Each row pairs the characters it covers with the bracket class that replaces them.
		 * charPattern takes the first row that contains the character.
		 */
		private final String[][] equivalents = {
				{ "aA", "[aA\u0105\u0104]" },
				{ "\u0105\u0104", "[\u0105\u0104]" },
				{ "bB", "[bB]" },
				{ "cC", "[cC\u0107\u0106]" },
				{ "\u0107\u0106", "[\u0107\u0106]" },
				{ "dD", "[dD]" },
				{ "eE", "[eE\u0119\u0118]" },
				{ "\u0119\u0118", "[\u0119\u0118]" },
				{ "fF", "[fF]" },
				{ "gG", "[gG]" },
				{ "hH", "[hH]" },
				{ "iI", "[iI]" },
				{ "jJ", "[jJ]" },
				{ "kK", "[kK]" },
				{ "lL", "[lL\u0142\u0141]" },
				{ "\u0142\u0141", "[\u0142\u0141]" },
							{ "mM", "[mM]" },
				{ "nN", "[nN\u0144\u0143]" },
				{ "\u0144\u0143", "[\u0144\u0143]" },
				{ "oO", "[oO\u00f3\u00d3]" },
				{ "\u00f3\u00d3", "[\u00f3\u00d3]" },
				{ "pP", "[pP]" },
				{ "qQ", "[qQ]" },
				{ "rR", "[rR]" },
				{ "sS", "[sS\u015b\u015a]" },
				{ "\u015b\u015a", "[\u015b\u015a]" },
				{ "tT", "[tT]" },
				{ "uU", "[uU]" },
				{ "wW", "[wW]" },
				{ "vV", "[vV]" },
				{ "xX", "[xX]" },
				{ "yY", "[yY]" },
				{ "zZ", "[zZ\u017c\u017b\u017a\u0179]" },
				{ "\u017c\u017b", "[\u017c\u017b]" },
				{ "\u017a\u0179", "[\u017a\u0179]" },
		};

		public static LikePatternBuilder getInstance() {
			if ( instance == null )
				instance = new LikePatternBuilder();

			return instance;
		}

		/**
		 * Letters missing from the table fall back to a lower and upper bracket pair, or to the
		 * letter alone when it has no case. Star, question mark and brackets are bracketed so they
		 * match literally, a space becomes the * wildcard and an apostrophe is doubled for the SQL
		 * literal.
		 */
		public String charPattern(char c) {
			if ( Character.isLetter(c) ) {
				for (String[] pair : equivalents) {
					if ( pair[0].indexOf(c) != -1 )
						return pair[1];
				}

				final char lower = Character.toLowerCase(c);
				final char upper = Character.toUpperCase(c);

				if ( lower != upper )
					return '[' + String.valueOf(lower) + upper + ']';
				else
					return String.valueOf(lower);
			}

			switch (c) {
			case '*':
				return "[*]";
			case '?':
				return "[?]";
			case ' ':
				return "*";
			case '\'':
				return "''";
			case '[':
				return "[[]";
			case ']':
				return "[]]";
			}

			return String.valueOf(c);
		}

		/**
		 * Null gives null and empty gives empty. The buffer size is only an estimate, since most
		 * letters grow into bracket classes.
		 */
		public String toPattern(CharSequence nl) {
			if (nl == null)
				return null;

			if (nl.length() == 0)
				return "";

			final StringBuilder out = new StringBuilder((int) (nl.length() * 4.5));

			for (int i = 0, m = nl.length(); i < m; ++i)
				out.append(charPattern(nl.charAt(i)));

			return out.toString();
		}
	}
}
