/*
 * Binds rows of a dictionary cursor into list items that show the English word with its italic
 * word type, the romanised and the Urdu text, a speaker button and a favourite toggle. Favourite
 * taps write a 0/1 flag through DictionaryDatabase and set hasChangedFavouriteFlag, which makes
 * later binds re-read the flag by id instead of trusting the cursor's column 6, until
 * favouriteFlagChanged clears it. selected_index, set through selectedIndex, decides which row
 * shows the speaker and, on small screens, the unstarred favourite button. Speech goes through one
 * TextToSpeech engine, which destroy shuts down.
 */
package com.synotra.dictionary;

import android.content.Context;
import android.database.Cursor;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class DictionaryCursorAdaptor extends CursorAdapter {

	private Context ctx;
	/**
	 * hasChangedFavouriteFlag is set after any toggle, because the bound cursor still holds the
	 * flag values it was queried with.
	 */
	private boolean isFavourite, hasChangedFavouriteFlag;
	private DictionaryDatabase db;
	private Globals globals;
	private TextToSpeech tts;
	/**
	 * -1 means no row is selected; any other value is compared with cursor.getPosition() in
	 * bindView.
	 */
	private int selected_index = -1;		// to remember to show speaker view when change adapter
	
	public DictionaryCursorAdaptor(Context context, Cursor c, int flags, boolean isFavourite) {
		super(context, c, flags);
		
		ctx = context;
		this.isFavourite = isFavourite;
		
		globals = Globals.getInstance(ctx);
		db = new DictionaryDatabase(ctx);
		
		tts = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int status) {
                // Initialisation is asynchronous; the language is set to US English only when the
                // engine did not report ERROR.
                if (status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.US);
               }

			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View retView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dictionary_list_item, parent, false);
		return retView;
				
	}

	@Override
	public void bindView(final View view, Context context, final Cursor cursor) {
		
		final ViewHolder holder = new ViewHolder();
		holder.txt_english			= (TextView) view.findViewById(R.id.txt_english);
		holder.txt_roman			= (TextView) view.findViewById(R.id.txt_roman);
		holder.txt_urdu				= (TextView) view.findViewById(R.id.txt_urdu);
		holder.rlt_speak_text			= (RelativeLayout) view.findViewById(R.id.rltspeaker);
		holder.rlt_favourite			= (RelativeLayout) view.findViewById(R.id.rltfavrite);
		holder.rlt_favourite_selected	= (RelativeLayout) view.findViewById(R.id.rltfavriteselected);
		holder.hidden_id			= (TextView) view.findViewById(R.id.hidden_id);

		holder.rlt_speak_text.setVisibility(View.GONE);

		// Column 0 is the row id; keeping it in the view lets the click handlers, which run after
		// the cursor has moved on, find the id of their own row.
		holder.hidden_id.setText(cursor.getString(0));	// main dictionary db _id

		String word_type = cursor.getString(4);
		String word_type_italic = "<i>" + word_type + "</i>";

		// Column 4 is the word type; with English "run" and type "verb" the text becomes run
		// (verb) with verb in italics, and an empty type shows the word alone.
		if(!word_type.isEmpty())
		holder.txt_english.setText(Html.fromHtml(cursor.getString(1) + " (" + word_type_italic + ")"));

		else holder.txt_english.setText(cursor.getString(1));

		holder.txt_roman.setText(cursor.getString(7));

		// Preferences are reloaded on each bind, so a changed text size shows as soon as rows are
		// redrawn.
		globals.LoadFromPref();
		float newTextSize = globals.getTextSize();

		holder.txt_urdu.setText(cursor.getString(2));
		holder.txt_urdu.setTextSize(TypedValue.COMPLEX_UNIT_SP, newTextSize);


		holder.rlt_speak_text.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					String speak_text = holder.txt_english.getText().toString();

					/**
					 * Extract (word type) from speaking text
					 */
					if(speak_text.contains("(")){
					int index = speak_text.indexOf("(");
					speak_text = speak_text.substring(0,index);
					
					speakText(speak_text);
					}else{
						speakText(speak_text);
					}
			}
		});
		
		// Rows are recycled, so both branches are needed to reset a view that was showing the
		// speaker for another position.
		if(selected_index == cursor.getPosition()) holder.rlt_speak_text.setVisibility(View.VISIBLE);
		else holder.rlt_speak_text.setVisibility(View.GONE);
		
		holder.rlt_favourite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				holder.rlt_favourite.setVisibility(View.GONE);
				holder.rlt_favourite_selected.setVisibility(View.VISIBLE);
				
				// The id is parsed from the hidden view rather than the cursor, whose position no
				// longer matches this row when the tap happens.
				int id = Integer.parseInt(holder.hidden_id.getText().toString());
				
				db.updateFlagValue(id,1);
				
				hasChangedFavouriteFlag = true;
			}
		});

		holder.rlt_favourite_selected.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				
				holder.rlt_favourite_selected.setVisibility(View.GONE);
				holder.rlt_favourite.setVisibility(View.VISIBLE);
				
				int id = Integer.parseInt(holder.hidden_id.getText().toString());
				
				db.updateFlagValue(id,0);
				
				hasChangedFavouriteFlag = true;	
			
			// In the favourites list an unmarked word must disappear, so the list is queried
			// again and the old cursor closed; the fresh cursor is current, so the flag is cleared.
			if(isFavourite){
				
				// searchFavourite returns null when no favourites are left, and that null is what
				// changeCursor receives.
				Cursor new_cursor = db.searchFavourite();
				changeCursor(new_cursor);
				
				
				hasChangedFavouriteFlag = false;	
			}
			
			}
		});

		boolean flagValueBool;
		
		// After a toggle the cursor's column 6 may be stale, so the flag is read again with a
		// one-column query by id.
		if(hasChangedFavouriteFlag){
			
			int id = Integer.parseInt(cursor.getString(0));
			Cursor new_cursor = db.searchFavouriteFlagById(id);
			
			flagValueBool = new_cursor.getInt(0) == 1;
			new_cursor.close();
		}
		else{
			flagValueBool = cursor.getInt(6) == 1;
			
		}

		
		if(flagValueBool){		
			holder.rlt_favourite_selected.setVisibility(View.VISIBLE);
			holder.rlt_favourite.setVisibility(View.GONE);

		}else{
			
			/**
			 * Hide favorite button when small screen and that particular row not selected
			 * Make it visible when user click on specific row
			 */
			if(globals.isSmallScreen){

			if(selected_index == cursor.getPosition()) holder.rlt_favourite.setVisibility(View.VISIBLE);
			else holder.rlt_favourite.setVisibility(View.GONE);
				
			}else{
			holder.rlt_favourite.setVisibility(View.VISIBLE);
			}
			
			holder.rlt_favourite_selected.setVisibility(View.GONE);
			
		}

	}
	
	/**
	 * Makes bindView read the flag from column 6 of the cursor again, which reflects toggles only
	 * if the cursor was queried after them.
	 */
	public void favouriteFlagChanged(){
		hasChangedFavouriteFlag = false;
	}
	
	/**
	 * The list is redrawn only when a different row was selected before: -1 to 3 just stores 3,
	 * while 3 to 5 stores 5 and calls notifyDataSetChanged so row 3 is rebound without its
	 * speaker.
	 */
	public void selectedIndex(int current_selection){
		/**
		 * If the item at this row is selected but isn't equal to current selection
		 * Notify data to change the row layout
		 */
		if(selected_index != -1 && selected_index != current_selection) {
			selected_index = current_selection;
			notifyDataSetChanged();
		}
		else selected_index = current_selection;
	}

	private class ViewHolder{
		private TextView txt_english,txt_roman,txt_urdu;
		private TextView hidden_id;
		private RelativeLayout rlt_speak_text,rlt_favourite,rlt_favourite_selected;
	}
	
	public void speakText(String text){
		// QUEUE_FLUSH drops any speech still queued, so a new tap interrupts the previous word.
		tts.speak(text,TextToSpeech.QUEUE_FLUSH,null);
	}
	
	public void destroy(){
		// Releases the engine; speakText has no working engine after this.
		tts.shutdown();
	}
}
