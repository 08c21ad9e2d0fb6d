package com.sylavo.app.appaconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * One screen of MainActivity: the activity forwards its lifecycle, menu, result and back-key
 * calls to the controller of the selected drawer item.
 */
public abstract class FragmentController {
    protected MainActivity mActivity;
    protected SQLiteDAO mSQLiteDAO;

    public abstract void onCreate(Bundle savedInstanceState, MainActivity activity, SQLiteDAO sqLiteDAO);

    public abstract void onResume(MainActivity mainActivity);

    public abstract void onStop();

    public abstract void Destroy();

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract boolean onCreateOptionsMenu(Menu menu);

    public abstract boolean onOptionsItemSelected(MenuItem item);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Returns true when the activity should go on with its default back handling.
     */
    public abstract boolean onBackPressed();
}
