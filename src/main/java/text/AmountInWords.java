/*
 * Spells out an amount for printing: the absolute value is rounded to whole cents, the whole part
 * is read in groups of three digits from the billions down, then the currency and the cents as
 * "NN/100" follow. The language is fixed once in the constructor, from the language of the
 * resources' locale. polishNumber and englishNumber build the words through append, which puts
 * single spaces between them. In Polish, polishForm picks the noun form both for each thousand,
 * million or billion word and for "złoty".
 */
package text;

import android.content.res.Resources;

import app.util.LocaleUtils;

import java.util.Currency;

/**
 * Writes an amount in words for printouts, e.g. "sto dwadzieścia trzy złote 45/100": Polish for a
 * Polish locale of the resources, English otherwise. The currency is named by its code, except the
 * złoty in Polish.
 */
public final class AmountInWords {

    private static final String[] PL_UNITS = { "zero", "jeden", "dwa", "trzy", "cztery", "pięć", "sześć",
            "siedem", "osiem", "dziewięć", "dziesięć", "jedenaście", "dwanaście", "trzynaście", "czternaście",
            "piętnaście", "szesnaście", "siedemnaście", "osiemnaście", "dziewiętnaście" };
    private static final String[] PL_TENS = { "", "", "dwadzieścia", "trzydzieści", "czterdzieści",
            "pięćdziesiąt", "sześćdziesiąt", "siedemdziesiąt", "osiemdziesiąt", "dziewięćdziesiąt" };
    private static final String[] PL_HUNDREDS = { "", "sto", "dwieście", "trzysta", "czterysta", "pięćset",
            "sześćset", "siedemset", "osiemset", "dziewięćset" };
    private static final String[][] PL_GROUPS = { null, { "tysiąc", "tysiące", "tysięcy" },
            { "milion", "miliony", "milionów" }, { "miliard", "miliardy", "miliardów" } };
    private static final String[] PL_ZLOTY = { "złoty", "złote", "złotych" };

    private static final String[] EN_UNITS = { "zero", "one", "two", "three", "four", "five", "six", "seven",
            "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
            "seventeen", "eighteen", "nineteen" };
    private static final String[] EN_TENS = { "", "", "twenty", "thirty", "forty", "fifty", "sixty",
            "seventy", "eighty", "ninety" };
    private static final String[] EN_GROUPS = { null, "thousand", "million", "billion" };

    private final boolean polish;
    private final Currency currency;

    public AmountInWords(Resources resources, Currency currency) {
        this.polish = "pl".equals(LocaleUtils.fromResources(resources).getLanguage());
        this.currency = currency;
    }

    public String toWords(double amount) {
        // Rounding once to cents before splitting keeps both parts consistent, e.g. 123.45 gives
        // 12345 cents, so 123 whole and 45 left over.
        long cents = Math.round(Math.abs(amount) * 100);
        long whole = cents / 100;

        StringBuilder sb = new StringBuilder();
        // The sign is tested on the rounded cents, so an amount that rounds to zero, such as
        // -0.004, is written without "minus".
        if (amount < 0 && cents != 0) {
            sb.append("minus ");
        }
        sb.append(polish ? polishNumber(whole) : englishNumber(whole));
        sb.append(' ');
        // The złoty noun agrees with the whole number, e.g. 2 gives "złote", 5 and 12 give
        // "złotych".
        if (polish && currency != null && "PLN".equals(currency.getCurrencyCode())) {
            sb.append(PL_ZLOTY[polishForm(whole)]);
        } else if (currency != null) {
            sb.append(currency.getCurrencyCode());
        }
        // The cents are zero-padded, so 5 cents read "05/100".
        sb.append(' ').append(String.format("%02d/100", cents % 100));
        return sb.toString();
    }

    /**
     * 0 for one, 1 for 2-4 (but not 12-14) in the last digits, 2 otherwise.
     */
    private static int polishForm(long n) {
        // Only exactly 1 takes the singular; 21 ends in 1 but falls through to form 2.
        if (n == 1) {
            return 0;
        }
        long tens = n % 100;
        long units = n % 10;
        return (units >= 2 && units <= 4 && (tens < 12 || tens > 14)) ? 1 : 2;
    }

    private static String polishNumber(long n) {
        if (n == 0) {
            return PL_UNITS[0];
        }
        StringBuilder sb = new StringBuilder();
        for (int group = PL_GROUPS.length - 1; group >= 0; group--) {
            // For n = 2345678 the loop reads 2 at group 2, 345 at group 1 and 678 at group 0.
            long divisor = (long) Math.pow(1000, group);
            int value = (int) ((n / divisor) % 1000);
            if (value == 0) {
                continue;
            }
            // A group of exactly one takes the bare noun, so 1001 reads "tysiąc jeden", not "jeden
            // tysiąc".
            if (group > 0 && value == 1) {
                append(sb, PL_GROUPS[group][0]);
                continue;
            }
            append(sb, polishHundreds(value));
            if (group > 0) {
                // The group noun agrees with that group's own value, e.g. 22000 gives "dwadzieścia
                // dwa tysiące" and 5000 gives "pięć tysięcy".
                append(sb, PL_GROUPS[group][polishForm(value)]);
            }
        }
        return sb.toString();
    }

    private static String polishHundreds(int n) {
        StringBuilder sb = new StringBuilder();
        append(sb, PL_HUNDREDS[n / 100]);
        int rest = n % 100;
        if (rest >= 20) {
            append(sb, PL_TENS[rest / 10]);
            if (rest % 10 != 0) {
                append(sb, PL_UNITS[rest % 10]);
            }
        } else if (rest != 0) {
            append(sb, PL_UNITS[rest]);
        }
        return sb.toString();
    }

    private static String englishNumber(long n) {
        if (n == 0) {
            return EN_UNITS[0];
        }
        StringBuilder sb = new StringBuilder();
        for (int group = EN_GROUPS.length - 1; group >= 0; group--) {
            long divisor = (long) Math.pow(1000, group);
            int value = (int) ((n / divisor) % 1000);
            if (value == 0) {
                continue;
            }
            // Hundreds are joined without "and", so 305 reads "three hundred five".
            if (value >= 100) {
                append(sb, EN_UNITS[value / 100]);
                append(sb, "hundred");
            }
            int rest = value % 100;
            if (rest >= 20) {
                // Tens and units join with a hyphen, e.g. 45 gives "forty-five", while 40 stays
                // "forty".
                append(sb, EN_TENS[rest / 10] + (rest % 10 != 0 ? "-" + EN_UNITS[rest % 10] : ""));
            } else if (rest != 0) {
                append(sb, EN_UNITS[rest]);
            }
            if (group > 0) {
                append(sb, EN_GROUPS[group]);
            }
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String word) {
        // Empty table entries, such as PL_HUNDREDS[0] for a group under one hundred, are skipped
        // so they add no extra spaces.
        if (word.length() == 0) {
            return;
        }
        if (sb.length() != 0) {
            sb.append(' ');
        }
        sb.append(word);
    }
}
