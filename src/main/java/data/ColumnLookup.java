package data;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Display names of table columns, from the string resources named column_<table>_<column>. A view
 * name such as historia_pozycje_klient also finds the names of historia_pozycje and historia.
 */
public class ColumnLookup {
    private final Resources resources;
    private final String packageName;

    public ColumnLookup(Context context) {
        this(context.getResources(), context.getPackageName());
    }

    public ColumnLookup(Resources resources, String packageName) {
        this.resources = resources;
        this.packageName = packageName;
    }

    /**
     * @return the column's display name, or null when there is none.
     */
    public String find(String table, String column) {
        if (table == null || column == null) {
            return null;
        }
        String name = column.toLowerCase(Locale.US);
        // An expression such as "null as cenaz" is named by its alias.
        int alias = name.lastIndexOf(" as ");
        if (alias >= 0) {
            name = name.substring(alias + 4).trim();
        }
        String prefix = table.toLowerCase(Locale.US);
        while (true) {
            int id = resources.getIdentifier("column_" + prefix + "_" + name, "string", packageName);
            if (id != 0) {
                return resources.getString(id);
            }
            int cut = prefix.lastIndexOf('_');
            if (cut <= 0) {
                return null;
            }
            prefix = prefix.substring(0, cut);
        }
    }

    /**
     * @return the column's display name, or the column itself when it has none.
     */
    public String getLabel(String table, String column) {
        String label = find(table, column);
        return label != null ? label : column;
    }
}
