package com.synotra.dictionary;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * Lists the words marked as favourites; unmarking one removes its row, and the delete-all menu
 * item clears every favourite.
 */
public class Favourite extends Fragment {

    /**
     * Static, so each new view replaces the list held here.
     */
    public static ListView list_favourite;
    private DictionaryCursorAdaptor adaptor;
    private DictionaryDatabase db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite, container, false);
        list_favourite = (ListView) view.findViewById(R.id.listfavourite);

        // Needed for onOptionsItemSelected to receive the delete-all menu item.
        setHasOptionsMenu(true);

        db = new DictionaryDatabase(getActivity());

        // In favourites mode the adaptor queries the list again when a word is unmarked.
        adaptor = new DictionaryCursorAdaptor(getActivity(), db.searchFavourite(), 0, true);
        list_favourite.setAdapter(adaptor);

        list_favourite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adaptor.selectedIndex(position);

                RelativeLayout rlt_speaker = (RelativeLayout) view.findViewById(R.id.rltspeaker);
                rlt_speaker.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) { //delete button is selected
            db.deleteFlagValues();
            // Reload after deleting so the list shows that no favourite is left.
            adaptor.changeCursor(db.searchFavourite());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Release the adaptor before the fragment finishes being destroyed.
        adaptor.destroy();
        super.onDestroy();
    }
}
