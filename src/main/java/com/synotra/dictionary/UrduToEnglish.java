/*
 * Shows a searchable Urdu-to-English word list whose query runs off the main thread and whose
 * results replace the list's cursor. onCreateView builds the views, opens the database, sets up
 * ads from the purchase state, loads the full list and wires the search box, help button and list
 * taps. Each change to the search text cancels the running DoSearch and starts a new one. DoSearch
 * cleans the text and picks a Roman or Urdu query before swapping the cursor into the adaptor.
 * Tapping a row reveals its controls, records the word in history once, and every sixth tap may
 * show an interstitial ad.
 */
package com.synotra.dictionary;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A fragment with a public no-argument constructor and no arguments, so the system can recreate
 * it.
 */
public class UrduToEnglish extends Fragment {

    /**
     * Public static, so one field is shared by every instance and can be reached from other
     * classes, including the task that scrolls it.
     */
    public static ListView list_all_meanings;
    private SearchView search_urdu_words;
    private Button btn_help;
    /**
     * The newest search task; kept so the next keystroke can cancel it before starting another.
     */
    private DoSearch current_task;
    private DictionaryDatabase db;
    private String search_word;
    private DictionaryCursorAdaptor adaptor;
    private NativeExpressAdView adView;
    private LinearLayout lin_adds;
    /**
     * Set in onPreExecute and cleared in onPostExecute, so a cancel is only sent while a task is
     * running.
     */
    private boolean searchIsRunning;
    private InterstitialAd mInterstitialAd;
    /**
     * The first cursor, listing every word, handed to the adaptor when the view is built.
     */
    private Cursor cursor;
    /**
     * Taps counted since the last interstitial was shown.
     */
    private int counter = 0;
    private ProgressBar progressBar;
    private Globals globals;

    public UrduToEnglish() {

    }

    /**
     * Builds the view and must finish initializeViews before anything touches the list, search
     * box, button, ad container or progress bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_urdu_to_english, container, false);
        initializeViews(v);

        db = new DictionaryDatabase(getActivity());
        globals = Globals.getInstance(getActivity());

        // The banner is loaded only when the purchase check has finished and nothing was bought;
        // in every other case the ad container is hidden.
        if (globals.isPurchasesChecked()) {
            if (!globals.isItemsPurchased()) {
                loadingAdds();
            } else {
                lin_adds.setVisibility(LinearLayout.GONE);
            }
        } else {
            lin_adds.setVisibility(LinearLayout.GONE);
        }

        // The interstitial is requested whatever the purchase state; only showing it is gated in
        // the tap handler.
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(getString(R.string.INTERSTITIAL_AD_ID));
        requestNewInterstitial();

        // If the first query throws NullPointerException, globals and the database are fetched
        // again and the query is retried once; a second failure is not caught.
        try {
            cursor = db.searchAllUrduToEngWords();
        } catch (NullPointerException e) {
            globals = Globals.getInstance(getActivity());
            db = new DictionaryDatabase(getActivity());
            cursor = db.searchAllUrduToEngWords();
        }

        // The adaptor starts on the full-list cursor; later searches swap cursors through
        // changeCursor in onPostExecute.
        adaptor = new DictionaryCursorAdaptor(getActivity(), cursor, 0, false);
        list_all_meanings.setAdapter(adaptor);

        btn_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Build the help dialog
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle(getString(R.string.app_name));
                alertDialogBuilder.setMessage(getString(R.string.dialoge_content))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.change_language),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        Intent intent = new Intent(Intent.ACTION_MAIN);
                                        // Opens the system language settings by explicit package
                                        // and class name, or by their action where that class is
                                        // missing.
                                        intent.setClassName("com.android.settings",
                                                "com.android.settings.LanguageSettings");
                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            startActivity(new Intent(Settings.ACTION_LOCALE_SETTINGS));
                                        }

                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {

                                    // Cancel only dismisses the dialog.
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.cancel();

                                    }
                                });

                // Create the alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show the dialog
                alertDialog.show();
            }

        });

        // Expands the search box from the start instead of showing only its icon.
        search_urdu_words.setIconified(false);
        search_urdu_words.setQueryHint(getString(R.string.search_urdu));

        search_urdu_words.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Returning false leaves submit to the SearchView's default handling; results already
            // follow each text change.
            @Override
            public boolean onQueryTextSubmit(String query) {


                return false;
            }

            @Override
            public boolean onQueryTextChange(String search_word) {

                UrduToEnglish.this.search_word = search_word;


                // Every keystroke cancels any running search before a new task starts, so only the
                // newest query's result reaches the list.
                if (searchIsRunning) {
                    current_task.cancel();
                }

                current_task = new DoSearch();
                current_task.execute(UrduToEnglish.this.search_word);

                return false;

            }
        });

        list_all_meanings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Counting runs only after the purchase check has finished and nothing was bought.
                if (globals.isPurchasesChecked()) {
                    if (!globals.isItemsPurchased()) {

                        counter++;

                        // With counter starting at 0, taps one to five only count; the sixth makes
                        // it 6, which is over 5, so the ad shows, a fresh one is requested and the
                        // count restarts at 0.
                        if (counter > 5) {

                            mInterstitialAd.show();
                            requestNewInterstitial();
                            counter = 0;
                        }

                    }
                }

                RelativeLayout rlt_favourite = (RelativeLayout) view.findViewById(R.id.rltfavrite);
                RelativeLayout rlt_favourite_selected = (RelativeLayout) view.findViewById(R.id.rltfavriteselected);

                // Tells the adaptor which row is selected so it can render that row's extra
                // controls.
                adaptor.selectedIndex(position);


                // The plain favourite control appears only when the selected-favourite control is
                // hidden, so one already marked keeps its selected look.
                if (rlt_favourite_selected.getVisibility() == View.GONE) {
                    rlt_favourite.setVisibility(View.VISIBLE);
                }
                RelativeLayout rlt_speaker = (RelativeLayout) view.findViewById(R.id.rltspeaker);

                rlt_speaker.setVisibility(View.VISIBLE);

                // The row's database id is read from a hidden text view; a non-numeric value there
                // would make parseInt throw.
                TextView txt_hidden_id = (TextView) view.findViewById(R.id.hidden_id);
                int item_id = Integer.parseInt(txt_hidden_id.getText().toString());
                // A history row is added only when none exists for this id, so tapping a word
                // again does not duplicate it.
                int count = db.getHistoryCount(item_id);
                if (count == 0) {
                    db.addHistory(item_id, getDateTime());

                }


            }
        });

        return v;
    }


    /**
     * Runs one search off the main thread: onPreExecute, then doInBackground on a worker thread,
     * then onPostExecute, or onCancelled if the task was cancelled.
     */
    class DoSearch extends AsyncTask<String, String, String> {

        /**
         * Read once per task; CancellationSignal is only used from Jelly Bean on, and both
         * onPreExecute and cancel check this same value, so cancel never uses a signal that was
         * never made.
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
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                cancellationSignal = new CancellationSignal();
            }
            searchIsRunning = true;
            progressBar.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... query) {

            // Works on the query argument; this method and its helpers overwrite the task's
            // search_word field in place.
            search_word = query[0].trim();

            // Both branches choose the same way; the older path calls searchForLowerVersion, which
            // takes no cancellation signal.
            if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {

                if (search_word.length() > 0) {

                    // One Latin letter is enough to take the Roman branch, so mixed text such as
                    // "kitab کتاب" is searched as Roman.
                    if (isProbablyEnglish(search_word)) {
                        normalizeRomanWords();
                        cursor = db.searchForLowerVersion(search_word, false, false, true);
                    } else {
                        search_word = replaceChar(search_word);
                        cursor = db.searchForLowerVersion(search_word, false, true, false);
                    }
                } else
                    cursor = db.searchAllUrduToEngWords();

            } else {

                if (search_word.length() > 0) {

                    if (isProbablyEnglish(search_word)) {
                        normalizeRomanWords();
                        cursor = db.search(search_word, false, false, true, cancellationSignal);
                    } else {
                        search_word = replaceChar(search_word);
                        cursor = db.search(search_word, false, true, false, cancellationSignal);
                    }
                } else {
                    // An empty or all-space query brings back the full word list.
                    cursor = db.searchAllUrduToEngWords();
                }
            }

            return null;

        }

        // Strips diacritics and maps Arabic letter variants to their Urdu forms
        private String replaceChar(String search_word) {
            // NFD splits each letter from its combining marks, and the \p{M} pattern then removes
            // those marks, leaving the base letters.
            String strTemp = Normalizer.normalize(search_word, Normalizer.Form.NFD);
            Pattern pattern = Pattern.compile("\\p{M}");
            search_word = pattern.matcher(strTemp).replaceAll("");
            // The two-character sequence ending in U+200D is rewritten before the lone U+0647,
            // since the later replacement would otherwise consume its first character and the pair
            // would never match.
            if (search_word.contains("\u0647\u200d")) {
                search_word = search_word.replace("\u0647\u200d", "\u06be");
            }
            if (search_word.contains("\u0649")) {
                search_word = search_word.replace("\u0649", "\u06cc");
            }
            if (search_word.contains("\u0647")) {
                search_word = search_word.replace("\u0647", "\u06c1");
            }

            return search_word;

        }

        // True if the text contains at least one Latin letter
        private boolean isProbablyEnglish(String data) {
            // Walks by code point, not char, so a surrogate pair is checked once as a single
            // character.
            int englishLetters = 0;

            for (int index = 0, len = data.length(); index < len; ) {

                int codepoint = Character.codePointAt(data, index);

                if (isEnglish(codepoint))
                    englishLetters++;

                index += Character.charCount(codepoint);
            }

            if (englishLetters != 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Only ASCII A–Z (65–90) and a–z (97–122) count; accented Latin letters and digits do not.
         */
        private boolean isEnglish(int codepoint) {
            if ((codepoint >= 65 && codepoint <= 90) || (codepoint >= 97 && codepoint <= 122)) {
                return true;
            } else {
                return false;
            }
        }


        @Override
        protected void onProgressUpdate(String... progress) {

        }

        /**
         * NFD splits accented letters, and dropping every non-ASCII character then keeps only the
         * base letters, so "café" becomes "cafe"; any caret is removed afterwards.
         */
        private void normalizeRomanWords() {

            search_word = Normalizer.normalize(search_word, Normalizer.Form.NFD);
            search_word = search_word.replaceAll("[^\\p{ASCII}]", "");
            if (search_word.contains("^")) {
                search_word = search_word.replace("^", "");
            }
        }

        /**
         * Runs on the main thread only for a task that was not cancelled.
         */
        @Override
        protected void onPostExecute(String query) {
            adaptor.favouriteFlagChanged();
            // Hands this task's cursor to the adaptor in place of the shown one.
            adaptor.changeCursor(cursor);
            // Clears the row selection and scrolls to the top, since positions from the old
            // results no longer match.
            adaptor.selectedIndex(-1);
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
         * Signals the running database query on Jelly Bean and later, then cancels the task with
         * interruption, so onCancelled runs instead of onPostExecute.
         */
        public void cancel() {
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                cancellationSignal.cancel();
            }
            cancel(true);
        }
    }

    /**
     * Loads the next interstitial; called at start-up and right after one is shown.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Formats the current time as "yyyy-MM-dd HH:mm:ss" in the device's default locale, for the
     * history entry.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    private void initializeViews(View v) {
        list_all_meanings = (ListView) v.findViewById(R.id.list);
        search_urdu_words = (SearchView) v.findViewById(R.id.searchurdu);
        btn_help = (Button) v.findViewById(R.id.btnhelp);
        lin_adds = (LinearLayout) v.findViewById(R.id.linAdds);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
    }

    /**
     * Adds a full-width, auto-height native ad to the ad container; the request marks the emulator
     * as a test device.
     */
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


    /**
     * Lets the adaptor release its resources before the fragment itself is destroyed.
     */
    @Override
    public void onDestroy() {
        adaptor.destroy();
        super.onDestroy();
    }
}
