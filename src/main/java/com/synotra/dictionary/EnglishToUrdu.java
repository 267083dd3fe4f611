package com.synotra.dictionary;

import android.app.Fragment;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lists English words with their Urdu meanings, filters them as the user types, records tapped
 * words in history, and shows ads unless the premium item has been bought.
 */
public class EnglishToUrdu extends Fragment {

    /**
     * Static, so every call to onCreateView replaces the list held here with the one from the new
     * layout.
     */
    public static ListView list_all_meanings;
    private SearchView search_english_words;
    private String search_word;

    private DictionaryDatabase db;
    private Cursor cursor;
    private DictionaryCursorAdaptor adaptor;
    private DoSearch current_task;
    /**
     * Set true in onPreExecute and false in onPostExecute; it decides whether the previous search
     * must be cancelled before a new one starts.
     */
    private boolean searchIsRunning;

    private Globals globals;
    private InterstitialAd mInterstitialAd;
    private int counter = 0;

    private NativeExpressAdView adView;
    private LinearLayout lin_adds;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_english_to_urdu, container, false);

        initializeViews(v);

        db = new DictionaryDatabase(getActivity());
        globals = Globals.getInstance(getActivity());

        // Ads load only after the purchase check has finished and found no premium item; until
        // then the ad area stays hidden.
        if (globals.isPurchasesChecked() && ! globals.isItemsPurchased())
            loadingAdds();
        else
            lin_adds.setVisibility(View.GONE);

        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(getString(R.string.INTERSTITIAL_AD_ID));

        //Request a new adds after loaded the activity
        requestNewInterstitial();

        cursor = globals.loadListViewData();
        adaptor = new DictionaryCursorAdaptor(getActivity(), cursor, 0, false);

        list_all_meanings.setAdapter(adaptor);

        search_english_words.setIconified(false);
        search_english_words.setQueryHint(getString(R.string.search_english));
        search_english_words.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each DoSearch works on the text it is executed with.
                search_word = query;

                //Cancel already running task
                if ( searchIsRunning ) {
                    // A cancelled AsyncTask never reaches onPostExecute, so an older, slower
                    // search cannot swap its cursor in over a newer one.
                    current_task.cancel();
                }

                current_task = new DoSearch();
                current_task.execute(search_word);

                return false;
            }
        });

        list_all_meanings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            /* Check Premium Version */
                if ( globals.isPurchasesChecked() && ! globals.isItemsPurchased() ) {
                    //Display advertisements after 5 click
                    counter++;
                    // The ad shows on the sixth counted tap, e.g. taps 1 to 5 show nothing, tap 6
                    // shows it and the count restarts at 0.
                    if (counter > 5) {

                        mInterstitialAd.show();

                        requestNewInterstitial();
                        counter = 0;
                    }
                }

                //Find the favourite image view from the view list
                RelativeLayout rlt_favourite = (RelativeLayout) view.findViewById(R.id.rltfavrite);
                RelativeLayout rlt_favourite_selected = (RelativeLayout) view.findViewById(R.id.rltfavriteselected);

                // The plain favourite icon is shown only while the selected-favourite icon is
                // hidden, so the two never appear together.
                adaptor.selectedIndex(position);
                if ( rlt_favourite_selected.getVisibility() == View.GONE )
                    rlt_favourite.setVisibility(View.VISIBLE);

                //Find the speaker image view from view list
                RelativeLayout rlt_speaker = (RelativeLayout) view.findViewById(R.id.rltspeaker);

                rlt_speaker.setVisibility(View.VISIBLE);

                //Find the text view id from the view list
                TextView txt_hidden_id = (TextView) view.findViewById(R.id.hidden_id);
                //Get the id of the selected item
                int item_id = Integer.parseInt(txt_hidden_id.getText().toString());

                //Find history of this word exist already or not?
                int count = db.getHistoryCount(item_id);
                // A word is added to history once only; repeat taps leave the stored time
                // unchanged.
                if ( count == 0 ) {
                    db.addHistory(item_id, getDateTime());
                }
            }
        });

        return v;
    }

    /* Request New Interstitial adds */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /* Initialize all the views */
    private void initializeViews(View v) {
        list_all_meanings = (ListView) v.findViewById(R.id.list);
        search_english_words = (SearchView) v.findViewById(R.id.searchenglish);
        lin_adds = (LinearLayout) v.findViewById(R.id.linAdds);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
    }

    // Setting the values to adds
    private void loadingAdds() {
        adView = new NativeExpressAdView(getActivity());
        adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
        adView.setAdUnitId(getString(R.string.NATIVE_BANNER_AD));

        lin_adds.addView(adView);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        adView.loadAd(adRequest);
    }

    /* Get the date time */
    private String getDateTime() {
        // Fixed-width fields ordered from year down to second, so stored times sort correctly as
        // text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();

        return dateFormat.format(date);
    }

    @Override
    public void onDestroy() {
        // Release the adaptor before the fragment finishes being destroyed.
        adaptor.destroy();
        super.onDestroy();
    }

    //Class use to search the item in the background
    class DoSearch extends AsyncTask<String, String, String> {

        /**
         * Read once per task so the same branch is used in onPreExecute, doInBackground and
         * cancel.
         */
        private final int sdkVersion = Build.VERSION.SDK_INT;
        private CancellationSignal cancellationSignal;
        /**
         * This task's own query and result, so that neither a newer keystroke nor another task
         * changes them.
         */
        private String search_word;
        private Cursor cursor;

        @Override
        protected void onPreExecute() {
            //If the user is running on jelly bean or greater version than run the following code
            if ( sdkVersion >= Build.VERSION_CODES.JELLY_BEAN )
                cancellationSignal = new CancellationSignal();

            // Set on the UI thread before the background work starts, so a keystroke during the
            // search sees it as running.
            searchIsRunning = true;
            progressBar.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        protected String doInBackground(String... query) {

            // Text that is only spaces counts as empty and brings back the full list.
            search_word = query[0].trim();

            /* Check the device version and search the words accoding to that */
            if ( sdkVersion < Build.VERSION_CODES.JELLY_BEAN ) {
                // CancellationSignal needs Jelly Bean, so older devices use a query that cannot be
                // interrupted.
                if (search_word.length() > 0)
                    cursor = db.searchForLowerVersion(search_word, true, false, false);
                else
                    cursor = globals.loadListViewData();
            } else { //User is running jelly bean or newer version
                if (search_word.length() > 0)
                    cursor = db.search(search_word, true, false, false, cancellationSignal);
                else
                    cursor = globals.loadListViewData();
            }

            // The result travels through the cursor field, not the return value.
            return null;
        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String query) {

            adaptor.favouriteFlagChanged();
            adaptor.changeCursor(cursor);
            // Clear the selection, since old positions no longer match rows in the new cursor.
            adaptor.selectedIndex(-1);

            // Scroll back to the top of the new results.
            list_all_meanings.setSelectionAfterHeaderView();
            searchIsRunning = false;
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            // A cancelled search never reaches the adaptor, so its cursor is closed here.
            if (cursor != null) cursor.close();
        }

        /**
         * The signal lets a running database query stop early; cancel(true) interrupts the thread
         * and skips onPostExecute.
         */
        public void cancel() {
            //If the user is running on jelly bean or greater version than run the following code
            if ( sdkVersion >= Build.VERSION_CODES.JELLY_BEAN )
                cancellationSignal.cancel();

            this.cancel(true);
        }

    }
}
