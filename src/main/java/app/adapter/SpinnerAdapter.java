package app.adapter;

import android.view.View;
import android.widget.TextView;

import com.mayer.esale3.R;

import data.PaymentType;

import java.util.ArrayList;

/**
 * Payment types for a spinner; each row and drop-down entry is a single TextView.
 */
public final class SpinnerAdapter extends ItemAdapter<PaymentType> {
    public SpinnerAdapter(ArrayList<PaymentType> items) {
        super(R.layout.spinner_item, items);
    }

    @Override
    protected ItemHolder<PaymentType> createHolder(View view) {
        return new SpinnerHolder(view);
    }

    private final class SpinnerHolder implements ItemHolder<PaymentType> {
        private final TextView textView;

        public SpinnerHolder(View view) {
            this.textView = (TextView) view;
        }

        @Override
        public void bind(PaymentType item, boolean dropDown) {
            // A null item clears the row; the name is resolved through the view's Resources.
            this.textView.setText((item != null) ? item.getName(this.textView.getResources()) : null);
        }
    }
}
