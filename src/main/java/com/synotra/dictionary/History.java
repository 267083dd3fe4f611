/*
 * Shows the user's search history in a list backed by a database cursor, with a native ad above it
 * unless a premium purchase has been confirmed. A tap puts the list into single choice and marks
 * the row. A long press switches to modal multiple choice, where ModeCallback gathers the checked
 * rows' ids and deletes them when the trash action is picked. After any deletion, the history is
 * queried again and the new cursor is swapped into the adaptor. The settings menu item clears all
 * history in the same way.
 */
package com.synotra.dictionary;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;

public class History extends Fragment {

    /**
     * Public and static, so it refers to the list from the most recent onCreateView and is shared
     * by every instance of this fragment.
     */
    public static ListView list_history;
    private DictionaryCursorAdaptor adaptor;
    private DictionaryDatabase db;
    private Cursor cursor;

    private Globals globals;
    private NativeExpressAdView adView;
    private LinearLayout lin_adds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        initializeViews(view);

        setHasOptionsMenu(true);

        globals = Globals.getInstance(getActivity());

        db = new DictionaryDatabase(getActivity());

        // Ads load only once purchases have been checked and no premium item is owned. Until that
        // check is done, the ad area stays hidden.
        if (globals.isPurchasesChecked() && ! globals.isItemsPurchased())
            loadingAdds();
        else
            lin_adds.setVisibility(RelativeLayout.GONE);

        //Load all search history from database
        cursor = db.searchHistory();
        adaptor = new DictionaryCursorAdaptor(getActivity(), cursor, 0, false);

        list_history.setAdapter(adaptor);

        //Add callback method for delete selected item from ListView
        list_history.setMultiChoiceModeListener(new ModeCallback());

        list_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Switching back to single choice here ends the multiple-choice mode that a long
                // press entered, so the next tap acts as a plain selection.
                if ( list_history.getChoiceMode() != ListView.CHOICE_MODE_SINGLE ) {
                    list_history.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    list_history.setItemChecked(position, true);
                }

                adaptor.selectedIndex(position);

                RelativeLayout rlt_speaker = (RelativeLayout) view.findViewById(R.id.rltspeaker);
                rlt_speaker.setVisibility(View.VISIBLE);
            }
        });

        list_history.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id){
                // Checking an item in modal multiple-choice mode starts the action mode that
                // ModeCallback handles. Returning true consumes the long press, so the click
                // listener does not also run.
                if ( list_history.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE_MODAL ) {
                    list_history.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                    list_history.setItemChecked(position, true);
                }

                return true;
            }
        });

        return view;
    }

    private void initializeViews(View view) {
        list_history = (ListView) view.findViewById(R.id.listhistory);
        lin_adds = (LinearLayout) view.findViewById(R.id.linAdds);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    // hiding the soft keyboard
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs once the activity exists, because both getActivity and getView are needed to reach
        // the window token.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Deletes every history row, then queries again so the list shows the now-empty table.
            case R.id.action_settings: //delete button is selected
                db.deleteAllHistory();
                cursor = db.searchHistory();
                adaptor.changeCursor(cursor);

                result = true;

                break;
            default:
                result = super.onOptionsItemSelected(item);

                break;
        }
        return result;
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

    public class ModeCallback implements AbsListView.MultiChoiceModeListener {
        /**
         * The _id values of the checked rows, stored as strings. onItemCheckedStateChanged builds
         * the list, and the trash action passes it whole to deleteHistory.
         */
        ArrayList<String> ids = new ArrayList<String>();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.delete_history, menu);
            mode.setTitle(getResources().getString(R.string.select_listview_items));
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_trash:
                    SparseBooleanArray selected = list_history.getCheckedItemPositions();

                    //Delete selected search items from database
                    db.deleteHistory(ids);

                    //Again load the history items from database
                    cursor = db.searchHistory();
                    adaptor.changeCursor(cursor);

                    // The checked positions belong to the previous cursor's rows, so they are
                    // cleared once the reloaded cursor is in place.
                    selected.clear();
                    mode.finish();
                default:
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Emptying ids when the mode ends means the next long press starts a fresh selection.
            ids.clear();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The count is read after the change, so unchecking the second of two rows lands in
            // case 1.
            final int checkedCount = list_history.getCheckedItemCount();
            String temp_id;

            switch (checkedCount) {
                case 0:
                    mode.setSubtitle(null);
                    break;
                case 1:
                    mode.setSubtitle(getResources().getString(R.string.one_list_item_selected));
                    //the checked row's _id, as the list hands it over
                    temp_id = String.valueOf(id);

                    //Put or remove the data from array list as per delete
                    if ( checked )
                        ids.add(temp_id);
                    else
                        ids.remove(temp_id);

                    break;
                default:
                    // For two or more rows, the subtitle is the count, a space, then
                    // total_list_item_selected; with three rows checked it begins "3 ".
                    mode.setSubtitle(checkedCount + " " + getResources().getString(R.string.total_list_item_selected));
                    //the checked row's _id, as the list hands it over
                    temp_id = String.valueOf(id);

                    //Put or remove the data from array list as per delete
                    if (checked)
                        ids.add(temp_id);
                    else
                        ids.remove(temp_id);

                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The adaptor is destroyed before the superclass call, so teardown happens while the
        // fragment still exists.
        adaptor.destroy();
        super.onDestroy();
    }

}
