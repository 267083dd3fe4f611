/*
 * Drives MainActivity under Robolectric the way a user would. Each test starts from restart(),
 * which resets Globals' statics and the shared database connection so the activity behaves as in a
 * new process. The tests then select tabs, type into search boxes and tap rows through the helpers
 * here, draining the main looper after each step. Results are read back from the lists' cursors,
 * the database, text-to-speech, dialogs, started intents and the Ads log tag, since the ad classes
 * report only by logging.
 */
package com.synotra.dictionary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.vending.billing.BillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs, run from MainActivity as a user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The rows the bundled dictionary asset holds; a blank or empty search is expected to list all
     * of them.
     */
    static final int WORDS = 23;

    MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = restart();
    }

    /**
     * Clears the app's statics, as a new process would, and starts MainActivity.
     */
    static MainActivity restart() throws Exception {
        // Globals keeps its state in private statics that outlive an activity. Setting them back
        // means each test starts from the saved preferences rather than from whatever the previous
        // test left behind.
        setStatic("instance", null);
        setStatic("isTextSmallSize", true);
        setStatic("isEnglishToUrdu", true);
        // Dropping the static connection makes MainActivity's openDataBase open it again, as after
        // a real restart.
        DictionaryDatabase.sqliteDataBase = null;
        // setup() runs create, start, resume and visible, so the tabs exist and the selected tab's
        // screen is added before the idle.
        MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return started;
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = Globals.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Robolectric leaves posted work on the main looper until asked, so each helper calls this to
     * run everything queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types a query into the screen's search box and waits for the search to end.
     */
    static void search(MainActivity activity, int searchId, String query) throws Exception {
        ((SearchView) activity.findViewById(searchId)).setQuery(query, false);
        View progress = activity.findViewById(R.id.progressBar);
        // Waits while the progress bar is visible, for up to 1000 rounds of 5 ms (about five
        // seconds). Each round idles so work posted back to the main looper can finish the search
        // and hide the bar.
        for (int i = 0; i < 1000 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(5);
            idle();
        }
        // A last idle covers a search that never showed the bar or ended in the final round.
        idle();
    }

    static View tap(ListView list, int position) {
        // getChildAt counts only the rows on show, so the position is shifted by the first visible
        // one; position 3 with first visible 2 is child 1.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Calls the list's item click listener with this row and its id, as a real tap does.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
        return row;
    }

    static void showTab(MainActivity activity, int position) {
        activity.getActionBar().getTabAt(position).select();
        idle();
    }

    static List<String> english(ListView list) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            words.add(((Cursor) list.getItemAtPosition(i)).getString(1));
        }
        return words;
    }

    static float urduTextSize(ListView list) {
        TextView urdu = list.getChildAt(0).findViewById(R.id.txt_urdu);
        // The text size is in pixels, and dividing by scaledDensity gives it back in sp, the unit
        // the assertions compare (16 small, 20 large).
        return urdu.getTextSize() / urdu.getResources().getDisplayMetrics().scaledDensity;
    }

    private int interstitialsShown() {
        int shown = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            // Only this message counts, because show() logs a different line when no load has
            // completed since the last one was asked for.
            if (item.msg.equals("interstitial show")) shown++;
        }
        return shown;
    }

    @Test
    public void firstStartCopiesTheAssetAndARestartKeepsFavouritesAndHistory() throws Exception {
        // The first start is expected to copy the asset into the app's database file and check
        // purchases before the screens show ads.
        assertTrue(activity.getDatabasePath("dictionary.db").exists());
        ListView list = activity.findViewById(R.id.list);
        assertEquals(WORDS, list.getCount());
        assertEquals("beautiful", english(list).get(0));
        assertTrue(Globals.getInstance(activity).isPurchasesChecked());
        assertFalse(Globals.getInstance(activity).isItemsPurchased());

        // The tap opens row 1's buttons and enters it in history, and the favourite button then
        // marks it.
        tap(list, 1).findViewById(R.id.rltfavrite).performClick();
        // The row id is the word's id, which is used to query its history after the restart.
        int big = (int) list.getItemIdAtPosition(1);

        activity = restart();
        DictionaryDatabase db = new DictionaryDatabase(activity);
        db.close();
        // Closing and reopening gives this helper its own connection to read what the previous run
        // stored.
        db.openDataBase();
        assertEquals(1, db.getHistoryCount(big));
        assertEquals("big", db.searchFavourite().getString(1));
        assertEquals(WORDS, ((ListView) activity.findViewById(R.id.list)).getCount());
    }

    @Test
    public void aStartReplacesAnUnstampedDatabaseWithTheAsset() throws Exception {
        // Emptying the table and setting user_version to 0 leaves a file without the stamp, which
        // the next start is expected to replace with the asset, bringing every row back.
        DictionaryDatabase.sqliteDataBase.execSQL("DELETE FROM DICTIONARYDATABASE");
        DictionaryDatabase.sqliteDataBase.execSQL("PRAGMA user_version = 0");
        DictionaryDatabase.sqliteDataBase.close();

        activity = restart();
        assertEquals(WORDS, ((ListView) activity.findViewById(R.id.list)).getCount());
    }

    @Test
    public void englishSearchListsPrefixMatchesFirstAndABlankQueryListsAll() throws Exception {
        ListView list = activity.findViewById(R.id.list);
        search(activity, R.id.searchenglish, "cat");
        // Words that start with the query come before those that only contain it, so bobcat is
        // last.
        assertEquals(List.of("cat", "catch", "bobcat"), english(list));

        // An apostrophe in the query is expected to find no word rather than break the search.
        search(activity, R.id.searchenglish, "don't");
        assertEquals(0, list.getCount());

        // A query of only spaces counts as blank.
        search(activity, R.id.searchenglish, "  ");
        assertEquals(WORDS, list.getCount());
    }

    @Test
    public void urduSearchNormalisesTheQueryAndLatinLettersSearchRomanUrdu() throws Exception {
        showTab(activity, 1);
        ListView list = activity.findViewById(R.id.list);
        assertEquals(WORDS, list.getCount());
        // Tab 1 lists the same words in its own order, which ends with okay.
        assertEquals("okay", english(list).get(WORDS - 1));

        // A mark and U+0649: پَانى
        search(activity, R.id.searchurdu, "\u067e\u064e\u0627\u0646\u0649");
        // The mark has to be dropped and the final letter mapped before matching, or the stored
        // spelling of water would not be found.
        assertEquals(List.of("water"), english(list));

        // U+0647 U+200D is ھ and a bare U+0647 is ہ: ه‍اته‍ is ہاتھ
        search(activity, R.id.searchurdu, "\u0647\u0627\u062a\u0647\u200d");
        assertEquals(List.of("hand"), english(list));

        // Keeps the cursor on show so the test can check that the next search closes it when it is
        // replaced.
        Cursor shown = ((DictionaryCursorAdaptor) list.getAdapter()).getCursor();
        // Latin letters are expected to be matched against the roman Urdu spelling instead of the
        // Urdu script.
        search(activity, R.id.searchurdu, "pani");
        assertEquals(List.of("water"), english(list));
        assertTrue(shown.isClosed());

        search(activity, R.id.searchurdu, "");
        assertEquals(WORDS, list.getCount());
    }

    @Test
    public void tapShowsTheRowsButtonsAndEntersHistoryOnce() {
        ListView list = activity.findViewById(R.id.list);
        View row = tap(list, 2);
        // Tapping the same row twice checks that history keeps one entry per word, not one per
        // tap.
        tap(list, 2);

        assertEquals(View.VISIBLE, row.findViewById(R.id.rltspeaker).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rltfavrite).getVisibility());
        assertEquals(1, new DictionaryDatabase(activity).getHistoryCount((int) list.getItemIdAtPosition(2)));

        showTab(activity, 2);
        // Row 2 of the full English list is bobcat, the only word tapped.
        assertEquals(List.of("bobcat"), english(History.list_history));
    }

    @Test
    public void speakerSpeaksTheEnglishWordWithoutItsType() {
        tap(activity.findViewById(R.id.list), 0).findViewById(R.id.rltspeaker).performClick();

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The expected text is the word followed by one space, with no type after it.
        assertEquals("beautiful ", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void favouritesListMarkedWordsAndLoseThemWhenUnmarkedOrAllDeleted() {
        ListView list = activity.findViewById(R.id.list);
        tap(list, 0).findViewById(R.id.rltfavrite).performClick();
        showTab(activity, 3);
        assertEquals(List.of("beautiful"), english(Favourite.list_favourite));

        // Unmarking inside the favourites list queries it again, so the row disappears without a
        // tab change.
        Favourite.list_favourite.getChildAt(0).findViewById(R.id.rltfavriteselected).performClick();
        idle();
        assertEquals(0, Favourite.list_favourite.getCount());

        showTab(activity, 0);
        // The tab change builds a new screen, so the list has to be looked up again.
        list = activity.findViewById(R.id.list);
        tap(list, 1).findViewById(R.id.rltfavrite).performClick();
        tap(list, 2).findViewById(R.id.rltfavrite).performClick();
        showTab(activity, 3);
        assertEquals(List.of("big", "bobcat"), english(Favourite.list_favourite));
        // On the favourites screen action_settings is the delete-all item, which clears every
        // mark.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(0, Favourite.list_favourite.getCount());
    }

    @Test
    public void historyTrashDeletesTheCheckedWordsAndDeleteAllClearsIt() {
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < 3; i++) tap(list, i);
        showTab(activity, 2);
        // The history order is read back rather than assumed, so the check below does not depend
        // on it.
        List<String> tapped = english(History.list_history);

        // showContextMenu acts as a long press that checks row 0, and the tap then checks row 1,
        // so only the third entry is left after the trash.
        History.list_history.getChildAt(0).showContextMenu();
        idle();
        tap(History.list_history, 1);
        activity.findViewById(R.id.action_trash).performClick();
        idle();
        assertEquals(tapped.subList(2, 3), english(History.list_history));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(0, History.list_history.getCount());
    }

    @Test
    public void textSizeItemTogglesTheUrduTextAndIsKept() throws Exception {
        ListView list = activity.findViewById(R.id.list);
        // A new start begins at 16 sp, the menu item switches to 20, and the choice is expected to
        // survive a restart.
        assertEquals(16f, urduTextSize(list), 0);
        shadowOf(activity).clickMenuItem(R.id.action_text_size);
        // The item only invalidates the views, so idling lets them bind again at the new size.
        idle();
        assertEquals(20f, urduTextSize(list), 0);

        activity = restart();
        assertEquals(20f, urduTextSize(activity.findViewById(R.id.list)), 0);
    }

    @Test
    public void chosenDirectionOpensAtTheNextStart() throws Exception {
        showTab(activity, 1);
        assertEquals("urdu", Globals.getInstance(activity).getLanguage());

        activity = restart();
        // The saved language decides which tab is selected at start, and here that is tab 1.
        assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
        assertTrue(activity.findViewById(R.id.searchurdu).isShown());
    }

    @Test
    public void helpDialogOpensLanguageSettingsOrCancels() {
        showTab(activity, 1);
        activity.findViewById(R.id.btnhelp).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no activity checks, the named settings class is started directly.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.settings.LanguageSettings", started.getComponent().getClassName());

        // A settings app without that class, which opens its language settings by their action.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With activity checks on, the named settings class no longer resolves, so the dialog is
        // expected to fall back to the locale settings action, which this ResolveInfo makes
        // startable.
        ResolveInfo languageSettings = new ResolveInfo();
        languageSettings.activityInfo = new ActivityInfo();
        languageSettings.activityInfo.packageName = "com.android.settings";
        languageSettings.activityInfo.name = "com.android.settings.Settings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_LOCALE_SETTINGS), languageSettings);
        activity.findViewById(R.id.btnhelp).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCALE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.btnhelp).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button is expected to close the dialog and start nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unpaidUserSeesABannerAndAnInterstitialOnEverySixthTap() {
        // For an unpaid user the banner container holds one ad view.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.linAdds)).getChildCount());
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < 5; i++) tap(list, 0);
        assertEquals(0, interstitialsShown());
        // Five taps show nothing, and with seven more, taps 6 and 12 each show one. Each tap
        // idles, so the load asked for after a show completes before the next sixth tap.
        for (int i = 0; i < 7; i++) tap(list, 0);
        assertEquals(2, interstitialsShown());

        showTab(activity, 1);
        list = activity.findViewById(R.id.list);
        for (int i = 0; i < 6; i++) tap(list, 0);
        // The count is expected to carry across tabs: taps 13 to 18 on the Urdu screen reach the
        // 18th, a third show.
        assertEquals(3, interstitialsShown());
    }

    /**
     * Replaces isOwned so the purchase check at start reports the premium item as owned.
     */
    @Implements(BillingService.class)
    public static class PaidBilling {
        @Implementation
        protected boolean isOwned(String sku) {
            return true;
        }
    }

    @Test
    @Config(shadows = PaidBilling.class)
    public void paidUserSeesNoAds() {
        ViewGroup ads = activity.findViewById(R.id.linAdds);
        // For a paid user no banner view is added, and six taps show no interstitial.
        assertEquals(0, ads.getChildCount());
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < 6; i++) tap(list, 0);
        assertEquals(0, interstitialsShown());
    }
}
