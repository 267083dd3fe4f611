package com.synotra.dictionary;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.vending.billing.BillingService;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Launcher: prepares the database, loads the saved settings, checks the premium purchase and
 * shows the screens as action bar tabs, opening on the saved direction.
 */
public class MainActivity extends Activity implements ActionBar.TabListener {

    private static final String[] TAB_NAMES = {"English to Urdu", "Urdu to English", "History", "Favourites"};
    /**
     * The language each dictionary tab stands for, in tab order.
     */
    private static final String[] TAB_LANGUAGES = {"english", "urdu"};

    private Globals globals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The searches use the static connection that openDataBase opens.
        DictionaryDatabase db = new DictionaryDatabase(this);
        try {
            db.createDataBase();
            db.openDataBase();
        } catch (IOException | SQLException e) {
            throw new Error("Error preparing database", e);
        }

        globals = Globals.getInstance(this);
        globals.LoadFromPref();
        globals.LoadLanguageFromPref();

        // The screens show ads only once this check has run and found no premium item.
        BillingService billing = new BillingService(this, globals.getPublicKey());
        globals.setPremiumPurchased(billing.isOwned(globals.getSkuPremium()));
        globals.setPurchasesChecked();

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int i = 0; i < TAB_NAMES.length; i++) {
            boolean selected = i < TAB_LANGUAGES.length && TAB_LANGUAGES[i].equals(globals.getLanguage());
            actionBar.addTab(actionBar.newTab().setText(TAB_NAMES[i]).setTabListener(this), selected);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_text_size) {
            globals.toggleTextSize();
            // The lists on the tabs, in tab order; the one on show is bound again at the new size.
            ListView[] lists = {EnglishToUrdu.list_all_meanings, UrduToEnglish.list_all_meanings,
                    History.list_history, Favourite.list_favourite};
            lists[getActionBar().getSelectedNavigationIndex()].invalidateViews();
            return true;
        }
        // Other items, such as Delete all, go on to the screen on show.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        int position = tab.getPosition();
        // Choosing the other direction is kept, so the next start opens it.
        if (position < TAB_LANGUAGES.length && !TAB_LANGUAGES[position].equals(globals.getLanguage())) {
            globals.toggleLanguage();
        }

        Fragment screen;
        switch (position) {
            case 0:
                screen = new EnglishToUrdu();
                break;
            case 1:
                screen = new UrduToEnglish();
                break;
            case 2:
                screen = new History();
                break;
            default:
                screen = new Favourite();
                break;
        }
        ft.replace(android.R.id.content, screen);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }
}
