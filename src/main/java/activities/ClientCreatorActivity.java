package activities;

/**
 * Full-screen host of the client editor (ui.ClientEditorFragment), started for a result with the
 * extras of FragmentHostActivity. The editor returns the new client's ROWID and finishes it.
 */
public final class ClientCreatorActivity extends FragmentHostActivity {
}
