/*
 * Builds a read-only details screen from data the subclass supplies. onCreateView inflates
 * fragment_details and adds the optional header. It then inflates one card_details view for each
 * card and one card_details_row view for each row that has a value. Subclasses load their data in
 * onCreate, after this class has set context and the shared database, and return Card objects from
 * buildCards. A card is dropped when it is null or when none of its rows has a value. Rows built
 * with a non-zero id get that view id and send taps and long taps to onCardClick.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mayer.esale3.R;

import java.util.ArrayList;

import data.AppDatabase;

/**
 * A details screen: an optional header above a column of cards, each with an optional title and
 * rows of a label and a value. Rows without a value are left out, and so is a card left without
 * rows. A row made with an id reports taps and long taps to onCardClick.
 */
public abstract class BaseDetailFragment extends Fragment {
    /**
     * Set in onCreate before super.onCreate, so a subclass can use it as soon as its own
     * super.onCreate call returns.
     */
    protected AppDatabase database;
    protected Context context;

    /**
     * One row of a card.
     */
    public static class CardItem {
        private final int id;
        /**
         * A positive count caps the value at that many lines with an ellipsis at the end; 0 leaves
         * the value unlimited.
         */
        private final int lines;
        private final String label;
        private final String value;
        /**
         * 0 makes the icon invisible but keeps its space, so the labels of rows with and without
         * icons line up.
         */
        private final int iconId;
        private final int actionIconId;

        /**
         * @param lines 1 keeps the value on one line; 0 lets it wrap.
         */
        public CardItem(int id, int lines, String label, String value, int iconId, int actionIconId) {
            this.id = id;
            this.lines = lines;
            this.label = label;
            this.value = value;
            this.iconId = iconId;
            this.actionIconId = actionIconId;
        }

        public int getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The contents of one card.
     */
    public static class Card {
        private String title;
        private final ArrayList<CardItem> items = new ArrayList<>(6);

        /**
         * The context is not kept.
         */
        public Card(Context context) {
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void addRow(String label, String value) {
            items.add(new CardItem(0, 0, label, value, 0, 0));
        }

        public void addItem(int id, int lines, String label, String value, int iconId, int actionIconId) {
            items.add(new CardItem(id, lines, label, value, iconId, actionIconId));
        }

        public void addPlainItem(int id, int lines, String label, String value) {
            items.add(new CardItem(id, lines, label, value, 0, 0));
        }

        public ArrayList<CardItem> getItems() {
            return items;
        }

        /**
         * @return true when some row has a value to show.
         */
        public boolean hasContent() {
            for (CardItem item : items) {
                // Uses the same emptiness test as bindCard, so any card that passes here shows at
                // least one row.
                if (!TextUtils.isEmpty(item.value)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The views of one shown card.
     */
    public static class CardViewHolder {
        public final View itemView;
        public final TextView titleView;
        public final ViewGroup rowsView;

        public CardViewHolder(View itemView) {
            this.itemView = itemView;
            this.titleView = (TextView)itemView.findViewById(R.id.title);
            this.rowsView = (ViewGroup)itemView.findViewById(R.id.rows);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // context and database are set before super.onCreate, so a subclass that calls super first
        // finds them ready.
        context = getContext();
        database = AppDatabase.getInstance();
        database.openDefault(context);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_details, container, false);
        LinearLayout content = (LinearLayout)rootView.findViewById(R.id.content);

        // Added before the cards so that it sits above them.
        View header = onCreateHeaderView(inflater, content, savedInstanceState);
        if (header != null) {
            content.addView(header);
        }
        ArrayList<Card> cards = buildCards();
        if (cards != null) {
            for (Card card : cards) {
                if (card == null || !card.hasContent()) {
                    continue;
                }
                content.addView(bindCard(inflater, content, card));
            }
        }
        return rootView;
    }

    private View bindCard(LayoutInflater inflater, ViewGroup parent, Card card) {
        CardViewHolder holder = new CardViewHolder(inflater.inflate(R.layout.card_details, parent, false));
        holder.titleView.setText(card.getTitle());
        // An empty or null title is hidden rather than left as a blank line.
        holder.titleView.setVisibility(TextUtils.isEmpty(card.getTitle()) ? View.GONE : View.VISIBLE);

        for (final CardItem item : card.getItems()) {
            // Rows without a value are skipped. For a row with a value, the label, value, line
            // limit, icons and listeners are set in turn.
            if (TextUtils.isEmpty(item.value)) {
                continue;
            }
            final View row = inflater.inflate(R.layout.card_details_row, holder.rowsView, false);
            TextView labelView = (TextView)row.findViewById(R.id.text1);
            TextView valueView = (TextView)row.findViewById(R.id.text2);
            ImageView iconView = (ImageView)row.findViewById(R.id.icon1);
            ImageView actionView = (ImageView)row.findViewById(R.id.icon2);

            labelView.setText(item.label);
            valueView.setText(item.value);
            if (item.lines > 0) {
                valueView.setMaxLines(item.lines);
                valueView.setEllipsize(TextUtils.TruncateAt.END);
            }
            if (item.iconId != 0) {
                iconView.setImageResource(item.iconId);
            } else {
                iconView.setVisibility(View.INVISIBLE);
            }
            // Only a non-zero action icon is set and made visible; otherwise the row keeps the
            // visibility from its layout.
            if (item.actionIconId != 0) {
                actionView.setImageResource(item.actionIconId);
                actionView.setVisibility(View.VISIBLE);
            }
            // A zero id leaves the row without listeners.
            if (item.id != 0) {
                row.setId(item.id);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCardClick(v, item, false);
                    }
                });
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        onCardClick(v, item, true);
                        // Returning true consumes the long tap, so no ordinary tap follows it.
                        return true;
                    }
                });
            }
            holder.rowsView.addView(row);
        }
        return holder.itemView;
    }

    /**
     * @return the cards to show, in order, or null when there is nothing to show.
     */
    public abstract ArrayList<Card> buildCards();

    /**
     * @return the view shown above the cards, or null.
     */
    public View onCreateHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // By default no header is shown.
        return null;
    }

    /**
     * A row that has an id was tapped (longClick false) or long tapped.
     */
    public void onCardClick(View view, CardItem item, boolean longClick) {
    }
}
