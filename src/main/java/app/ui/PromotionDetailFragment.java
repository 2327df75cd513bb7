/*
 * Shows a promotion taken from the "esale:OBJECT" argument as a header with its name and two
 * untitled cards. The first card holds the id and type; the second holds the start and end dates
 * formatted in the preference locale. When no promotion was given, buildCards and
 * onCreateHeaderView return null, and card clicks are ignored.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

import content.AppPreferences;
import data.Promotion;

/**
 * Displays details of promotion.
 */
public final class PromotionDetailFragment extends BaseDetailFragment {

    private Promotion promotion;
    private Locale locale;

    /**
     * The values of promotion.type that promotionTypeName accepts; any other value throws there
     * and aborts building the header card.
     */
    private static final int TYPE_CONSTANT = 0;
    private static final int TYPE_FLEXIBLE = 1;

    private static final int CARD_HEADER = 1;
    private static final int CARD_DATA = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("esale:OBJECT")) {
            // The argument is taken to hold a Promotion, and the locale is read only alongside it.
            promotion = arguments.getParcelable("esale:OBJECT");

            final AppPreferences preferences = new AppPreferences(getContext());
            locale = preferences.getLocale();
        }
    }

    @Override
    public ArrayList<Card> buildCards() {
        if (promotion == null) {
            return null;
        }
        // Always exactly two cards, with the id-and-type card first.
        final ArrayList<Card> cards = new ArrayList<>(2);
        cards.add(buildCard(CARD_HEADER));
        cards.add(buildCard(CARD_DATA));

        return cards;
    }

    /**
     * Maps a type code to its localized name; for example, 1 gives the flexible-promotion string.
     */
    private String promotionTypeName(int promotionType) {
        String promotionTypeName;
        switch (promotionType) {
            case TYPE_CONSTANT:
                promotionTypeName = getString(R.string.promotion_type_constant);
                break;
            case TYPE_FLEXIBLE:
                promotionTypeName = getString(R.string.promotion_type_flexible);
                break;
            default:
                throw new IllegalArgumentException("Unknown promotion type: " + promotionType);
        }
        return promotionTypeName;
    }

    @Override
    public View onCreateHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (promotion == null) {
            return null;
        }
        final View view = inflater.inflate(R.layout.header_entity, container, false);

        final TextView textName = view.findViewById(R.id.text1);
        textName.setText(promotion.name);
        return view;
    }

    protected Card buildCard(int type) {
        final Card card = new Card(context);
        // Neither card gets a title, so each shows only its rows.
        switch (type) {
            case CARD_HEADER:
                card.addRow(getString(R.string.details_id), promotion.id);
                card.addRow(getString(R.string.details_type), promotionTypeName(promotion.type));
                break;
            case CARD_DATA: {
                final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
                // A null start or end date appears as a null row value rather than as formatted
                // text.
                card.addRow(getString(R.string.date_start), promotion.startDate != null
                        ? dateFormat.format(promotion.startDate) : null);
                card.addRow(getString(R.string.date_end), promotion.endDate != null
                        ? dateFormat.format(promotion.endDate) : null);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown card type: " + type);
        }
        return card;
    }

    @Override
    public void onCardClick(View view, CardItem item, boolean longClick) {
    }
}
