package data;

import java.util.Locale;

/**
 * One step of the discount search: CT the product's fixed price, RK the document (client)
 * discount, and the others a price (C), percent discount (R) or amount off (U) taken from one of
 * the four discount tables: KT client and product (rabaty), KGT client and product group
 * (rabaty_gt), GKT client group and product (rabaty_gk), GKGT client group and product group
 * (rabaty_gg). The declaration order is the default search order, most specific first.
 */
public enum DiscountType {
    CT(null, SubType.C),
    CKT(PriceModeOption.KT, SubType.C),
    RKT(PriceModeOption.KT, SubType.R),
    UKT(PriceModeOption.KT, SubType.U),
    CKGT(PriceModeOption.KGT, SubType.C),
    RKGT(PriceModeOption.KGT, SubType.R),
    UKGT(PriceModeOption.KGT, SubType.U),
    CGKT(PriceModeOption.GKT, SubType.C),
    RGKT(PriceModeOption.GKT, SubType.R),
    UGKT(PriceModeOption.GKT, SubType.U),
    CGKGT(PriceModeOption.GKGT, SubType.C),
    RGKGT(PriceModeOption.GKGT, SubType.R),
    UGKGT(PriceModeOption.GKGT, SubType.U),
    RK(null, SubType.R);

    /**
     * The discount table a row comes from.
     */
    public enum PriceModeOption {
        KT, GKGT, GKT, KGT
    }

    /**
     * Which value of a discount row applies: C price, R percent, U amount off.
     */
    public enum SubType {
        C, R, U
    }

    private final PriceModeOption baseType;
    private final SubType subType;

    DiscountType(PriceModeOption baseType, SubType subType) {
        this.baseType = baseType;
        this.subType = subType;
    }

    /**
     * The table searched; null for CT and RK, which use no table.
     */
    public PriceModeOption getBaseType() {
        return baseType;
    }

    public SubType getSubType() {
        return subType;
    }

    /**
     * The constant named by value, ignoring case and surrounding spaces; def for null or an
     * unknown name.
     */
    public static DiscountType parse(String value, DiscountType def) {
        if (value == null) return def;
        try {
            return valueOf(value.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return def;
        }
    }
}
