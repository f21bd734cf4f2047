/*
 * Lists saved favorites from values, each a JSON object with a number under "value" and a nickname
 * under "tag", and shows the contact name that Phone.getName finds for the number. Each row's
 * remove button deletes the first entry with that number, saves the whole array through
 * SettingsFragment.current and redraws the list. values must hold an array before onCreateView;
 * SettingsFragment sets it.
 */
package me.dahi.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.dahi.core.engine.Phone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFragment extends Fragment {
	
	public JSONArray values;
	Phone phone;

	LinearLayout Favorites;
	ImageButton BackButton;

	public static FavoritesFragment newInstance() {
		FavoritesFragment fragment = new FavoritesFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public FavoritesFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);

		// Created once per view and used for every name lookup in setData.
		phone = new Phone(getActivity());

		Favorites = (LinearLayout) rootView.findViewById(R.id.layout_favorites);
		BackButton = (ImageButton) rootView.findViewById(R.id.button_back);
		BackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getFragmentManager().popBackStack();
			}
		});
		setData();

		return rootView;
	}

	private void setData() {
		// Clearing first lets setData run again after a removal without duplicating rows.
		Favorites.removeAllViews();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		for (int i = 0; i < values.length(); i++) {
			try {
				JSONObject object = values.getJSONObject(i);
				View NewRow = inflater.inflate(R.layout.line_favorites, null, false);
				TextView TagText = (TextView) NewRow.findViewById(R.id.text_nick_value);
				TextView NameText = (TextView) NewRow.findViewById(R.id.text_name_value);
				TextView NumberText = (TextView) NewRow.findViewById(R.id.text_number_value);

				String number = object.getString("value");
				TagText.setText(object.getString("tag"));
				NameText.setText(phone.getName(number));
				NumberText.setText(number);

				ImageButton RemoveButton = (ImageButton) NewRow.findViewById(R.id.image_value_select);
				// The number travels on the button's tag, so the handler finds the entry by value
				// rather than by a loop index that shifts after removals.
				RemoveButton.setTag(number);
				RemoveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						for (int i = 0; i < values.length(); i++) {
							try {
								JSONObject current = values.getJSONObject(i);
								// If two entries share a number, only the first is removed per
								// tap.
								if (current.getString("value").contentEquals((String) view.getTag())) {
									values.remove(i);
									break;
								}
							} catch (JSONException e) {
								Log.e("set favorites", e.getMessage());
							}
						}
						// Persists the full remaining array before redrawing;
						// SettingsFragment.current must have been set by that fragment's
						// onCreateView.
						SettingsFragment.current.saveFavorites(values.toString());
						setData();
					}
				});

				Favorites.addView(NewRow);
			} catch (JSONException e) {
				Log.e("Favs fragment",e.getMessage());
			}
		}
	}

}
