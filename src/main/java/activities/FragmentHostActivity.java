package activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import app.ActionModeActivity;

import com.mayer.esale3.R;

/**
 * Shows one fragment, named by class in the FRAGMENT_NAME extra, under the FRAGMENT_TAG, TITLE and
 * FRAGMENT_ARGS extras. The fragment sets the result and finishes the activity itself. Up goes to
 * the PARENT_INTENT extra when it is given, else back to the caller.
 */
public class FragmentHostActivity extends ActionModeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        int title = intent.getIntExtra("com.mayer.esale3.extra.TITLE", 0);
        if (title != 0)
            setTitle(title);

        // After a restore the fragment comes back by itself.
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this,
                    intent.getStringExtra("com.mayer.esale3.extra.FRAGMENT_NAME"),
                    intent.getBundleExtra("com.mayer.esale3.extra.FRAGMENT_ARGS"));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, fragment, intent.getStringExtra("com.mayer.esale3.extra.FRAGMENT_TAG"))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getIntent().getParcelableExtra("com.mayer.esale3.extra.PARENT_INTENT");
            if (parent != null)
                NavUtils.navigateUpTo(this, parent);
            else
                finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
