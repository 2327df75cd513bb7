/*
 * Builds a fixed list of the message files in the open company's folder, messages/<safe company
 * name> under the app's files directory. Hidden files are skipped, and the rest are sorted by
 * modification time, newest first. Each file is shown with its name and timestamp. The folder is
 * read once in onCreate, so files that arrive later appear only when the fragment is created
 * again. A tap reads the whole file into memory and shows it, decoded with the app's file charset,
 * in a message box.
 */
package app.ui;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.ValueListAdapter;
import app.util.DateFormats;
import app.util.FileLogger;
import app.util.MessageBox;

import com.mayer.esale3.R;

import data.AppDatabase;

import encoding.Charsets;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import files.CompanyNames;
import files.FileUtils;

/**
 * The messages module: the message files the exchange stored for the open company, newest first.
 * A tap shows the message's text.
 */
public final class MessageListFragment extends BaseListFragment2 {

    private ValueListAdapter<File> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppDatabase database = AppDatabase.getInstance();
        // The default database is opened first because its name picks the company folder.
        database.openDefault(getContext());

        // The files ModulesFragment counts as messages.
        ArrayList<File> messages = new ArrayList<>();
        for (File file : FileUtils.listFiles(new File(getContext().getFilesDir(), "messages/" + CompanyNames.safeName(database.getDatabaseName()))))
            if (!file.isHidden())
                messages.add(file);
        // The comparator is descending: when b is newer than a it returns 1, which puts b first.
        // Equal times return 0, and Collections.sort is stable, so those files keep their listing
        // order.
        Collections.sort(messages, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return b.lastModified() > a.lastModified() ? 1 : b.lastModified() < a.lastModified() ? -1 : 0;
            }
        });

        adapter = new ValueListAdapter<File>(messages) {
            @Override
            public void onBindViewHolder(Holder holder, int position) {
                holder.label.setText(getItem(position).getName());
                holder.value.setText(DateFormats.formatDate(new Date(getItem(position).lastModified()), "yyyy-MM-dd HH:mm"));
            }
        };
        adapter.setItemListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        emptyView.setText(R.string.empty_messages);
        // The empty view is set straight from the item count, since the list never changes after
        // onCreate.
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        File message = adapter.getItem(holder.getAdapterPosition());
        // The buffer is sized from the file length cast to int, and readFully fills exactly that
        // many bytes or throws.
        byte[] text = new byte[(int) message.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(message))) {
            in.readFully(text);
        } catch (IOException ex) {
            FileLogger.logError(ex);
            return;
        }
        MessageBox.show(getActivity(), message.getName(), new String(text, Charsets.FILE_CHARSET));
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        return false;
    }
}
