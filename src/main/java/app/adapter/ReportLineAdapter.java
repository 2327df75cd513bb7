package app.adapter;

import android.content.res.Resources;

import com.mayer.esale3.R;

import java.util.ArrayList;
import java.util.Locale;

import data.ReportLine;

/**
 * The lines of the sales summary: the line's name, then the figures it has, one a row: the count
 * (lines of one document type or payment kind), net, gross, cash and card.
 */
public final class ReportLineAdapter extends ValueListAdapter<ReportLine> {

    public ReportLineAdapter() {
        super(new ArrayList<ReportLine>(15));
    }

    /**
     * Shows these lines; null shows none.
     */
    public void setLines(ArrayList<ReportLine> lines) {
        items.clear();
        if (lines != null)
            items.addAll(lines);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).type;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ReportLine line = getItem(position);
        Resources res = holder.itemView.getResources();
        StringBuilder figures = new StringBuilder();
        if (line.hasCount())
            figures.append(res.getString(R.string.print_column_count)).append(' ').append(line.count);
        appendAmount(figures, res, R.string.print_column_net, line.hasNet(), line.net);
        appendAmount(figures, res, R.string.print_column_gross, line.hasGross(), line.gross);
        appendAmount(figures, res, R.string.print_column_cash, line.hasCash(), line.cash);
        appendAmount(figures, res, R.string.print_column_card, line.hasCard(), line.card);
        holder.label.setText(line.getName(res));
        holder.value.setText(figures);
    }

    private static void appendAmount(StringBuilder figures, Resources res, int labelId, boolean has, double amount) {
        if (!has)
            return;
        if (figures.length() > 0)
            figures.append('\n');
        figures.append(res.getString(labelId)).append(' ').append(String.format(Locale.getDefault(), "%.2f", amount));
    }
}
