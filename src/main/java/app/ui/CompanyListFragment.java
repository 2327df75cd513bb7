package app.ui;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.ValueListAdapter;

import com.mayer.esale3.R;

import content.AppPreferences;
import data.AppDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import files.CompanyNames;
import files.ExtensionFilter;
import files.FileUtils;

/**
 * The companies module: one company per database (.dat) file in the databases folder, the open one
 * checked. A tap opens the company's database and keeps it as the app's database.
 */
public final class CompanyListFragment extends BaseListFragment2 {

    private AppDatabase database;
    private ValueListAdapter<File> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = AppDatabase.getInstance();
        database.openDefault(getContext());

        // The files ModulesFragment counts as companies.
        ExtensionFilter filter = new ExtensionFilter("dat");
        ArrayList<File> companies = new ArrayList<>();
        for (File file : FileUtils.listFiles(getContext().getDatabasePath("default.dat").getParentFile()))
            if (filter.accept(file))
                companies.add(file);
        Collections.sort(companies);

        adapter = new ValueListAdapter<File>(companies) {
            @Override
            public void onBindViewHolder(Holder holder, int position) {
                String name = getItem(position).getName();
                holder.label.setText("default.dat".equals(name) ? getString(R.string.companies_default) : CompanyNames.safeName(name));
                holder.itemView.setActivated(name.equals(database.getDatabaseName()));
            }
        };
        adapter.setItemListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        String name = adapter.getItem(holder.getAdapterPosition()).getName();
        // Opened before it is stored: the module list shows the open database's name when the
        // setting changes, and its counts follow the open.
        if (database.openAt(getContext(), name))
            new AppPreferences(getContext()).setDatabase(name);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        return false;
    }
}
