/*
 * Holds app-wide state behind a singleton that is created on first use: screen measurements, the
 * text-size and language choices saved in SharedPreferences under PREFS_NAME, purchase flags, and
 * a database used to load the full English-to-Urdu word list. getInstance must run before any
 * other member, because it sets the context, database and preferences editor that the other
 * methods rely on. The load methods copy stored choices into static flags. The toggle methods flip
 * those flags and write them back at once.
 */
package com.synotra.dictionary;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

public class Globals {

    public static final String PREFS_NAME = "DictionaryPrefs";
    private static final float textSizeSmall = 16.0f;
    private static final float textSizeBig = 20.0f;
    /**
     * Static, so the choice is shared by every caller rather than held per instance. It stays
     * small until LoadFromPref finds a stored value.
     */
    private static boolean isTextSmallSize = true;
    private static boolean isEnglishToUrdu = true;
    private static final String lan_english = "english";
    private static final String lan_urdu = "urdu";
    private static final String SKU_PREMIUM = "premium";

    private static Globals instance;
    private Context context;
    public boolean isSmallScreen = false;
    private float density;
    private float screenWidthInPx;
    private float screenHeightInPx;
    /**
     * db, settings and editor are static but are assigned only during the first getInstance call,
     * so every method that touches them depends on that call having run.
     */
    private static DictionaryDatabase db;
    private static SharedPreferences settings;
    private static SharedPreferences.Editor editor;
    private boolean isPremiumPurchased;
    private boolean isPurchasesChecked;

    // Creates the shared instance on first use
    public static synchronized Globals getInstance(Context appContext) {
        // Synchronized so that two threads calling at the same time cannot create two instances.
        // Only the first caller's application context is kept, and the argument is ignored on
        // every later call.
        if (instance == null) {
            instance = new Globals();
            instance.context = appContext.getApplicationContext();
            db = new DictionaryDatabase(instance.context);
            instance.density = instance.context.getResources().getDisplayMetrics().density;

            int widthPixels = instance.context.getResources().getDisplayMetrics().widthPixels;
            int heightPixels = instance.context.getResources().getDisplayMetrics().heightPixels;
            // Read from a boolean resource, so it follows the resource qualifiers chosen for the
            // device, not the pixel counts measured here.
            instance.isSmallScreen = appContext.getResources().getBoolean(R.bool.portrait_only);

            /* Set the height and width according to the screen size */
            if ( instance.isSmallScreen ) {
                // Portrait-only devices take the shorter side as width, and other devices take the
                // longer side. For example, 1080 by 1920 pixels gives width 1080 and height 1920
                // when portrait_only is true, and width 1920 and height 1080 otherwise, whatever
                // the current rotation.
                if ( widthPixels > heightPixels ) {
                    instance.screenWidthInPx = heightPixels;
                    instance.screenHeightInPx = widthPixels;
                } else {
                    instance.screenWidthInPx = widthPixels;
                    instance.screenHeightInPx = heightPixels;
                }
            } else {
                if ( widthPixels > heightPixels ) {
                    instance.screenWidthInPx = widthPixels;
                    instance.screenHeightInPx = heightPixels;
                } else {
                    instance.screenWidthInPx = heightPixels;
                    instance.screenHeightInPx = widthPixels;
                }
            }

            settings = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A single editor is kept and reused by both toggle methods, and each of them commits
            // synchronously.
            editor = settings.edit();
        }
        return instance;
    }

    private Globals() { }

    /* Load font size from preferences. */
    public void LoadFromPref() {
        SharedPreferences global = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // If the key is absent, the in-memory value is left unchanged, so a first launch keeps the
        // small-text default.
        if (global.contains("textsizeissmall")) {
            isTextSmallSize = global.getBoolean("textsizeissmall", isTextSmallSize);
        }
    }

    /* Toggles text size between big or small. */
    public void toggleTextSize() {
        if (isTextSmallSize) {
            isTextSmallSize = false;
        } else {
            isTextSmallSize = true;
        }

        // The key "textsizeissmall" must match the key that LoadFromPref reads.
        editor.putBoolean("textsizeissmall", isTextSmallSize);
        editor.commit();
    }

    /* Get the text size per user settings */
    public float getTextSize() {
        // Gives 16 while small text is chosen and 20 otherwise.
        return isTextSmallSize ? textSizeSmall : textSizeBig;
    }

    /* Load Language from Preferences */
    public void LoadLanguageFromPref() {
        SharedPreferences global = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Under "lan_english", true means English to Urdu, which getLanguage maps to "english";
        // false maps to "urdu".
        if (global.contains("lan_english")) {
            isEnglishToUrdu = global.getBoolean("lan_english", isEnglishToUrdu);
        }
    }

    /* Toggles language between English and Urdu. */
    public void toggleLanguage() {
        if (isEnglishToUrdu) {
            isEnglishToUrdu = false;
        } else {
            isEnglishToUrdu = true;
        }

        editor.putBoolean("lan_english", isEnglishToUrdu);
        editor.commit();
    }

    /* Get the language per user settings */
    public String getLanguage() {
        return isEnglishToUrdu ? lan_english : lan_urdu;
    }

    /**
     * Queries the shared database on every call instead of caching a cursor.
     */
    public Cursor loadListViewData() {
        return db.searchAllEngToUrduWords();
    }

    public boolean isItemsPurchased() {
        return isPremiumPurchased;
    }

    public void setPremiumPurchased(boolean isPremiumPurchased) {
        this.isPremiumPurchased = isPremiumPurchased;
    }

    public boolean isPurchasesChecked() {
        return isPurchasesChecked;
    }

    /**
     * Can only move the flag from false to true. The fragments show ads only after this is set and
     * while no premium purchase is recorded.
     */
    public void setPurchasesChecked() {
        this.isPurchasesChecked = true;
    }

    private String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public String getPublicKey() { return base64EncodedPublicKey; }

    public String getSkuPremium() { return SKU_PREMIUM; }

}
