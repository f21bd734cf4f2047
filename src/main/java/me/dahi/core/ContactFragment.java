/*
 * Shows a searchable list of contacts taken from values and reports the choice through an IContact
 * callback. Each edit of the search field reruns setResults, which rebuilds the rows, keeps those
 * whose normalized label contains the normalized query and returns the matching objects. In SINGLE
 * mode a tap fills the contact's placeholder in the activity's CurrentNode, reports the pick and
 * closes the screen. In MULTI mode taps toggle keys in selecteds, which reach the callback only in
 * onDetach. The caller sets values, type, selecteds and callback before the view is created.
 */
package me.dahi.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Normalizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactFragment extends Fragment {

	/**
	 * Receives contactSelected on a SINGLE tap, and multiSelected from onDetach in MULTI mode.
	 */
	public IContact callback;
	/**
	 * Candidate objects with a "text" label and optional "value" and "phoneNumber" fields; while
	 * it is null, setResults draws no rows.
	 */
	public JSONArray values;
	/**
	 * Keys of ticked rows; a row whose key is already here shows its tick when drawn.
	 */
	public JSONArray selecteds = new JSONArray();
	/**
	 * Initial query; when it is non-empty, onCreateView narrows values to its matches, so later
	 * typing filters only those.
	 */
	public String search = "";

	EditText SearchEdit;
	LinearLayout SearchResults;
	ImageButton BackButton;

	public int type = SINGLE;
	public static final int SINGLE = 0;
	public static final int MULTI = 1;

	public static ContactFragment newInstance() {
		ContactFragment fragment = new ContactFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public ContactFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_contact, container, false);

		SearchEdit = (EditText) rootView.findViewById(R.id.edit_action);
		SearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				setResults(s.toString());
			}
		});

		SearchResults = (LinearLayout) rootView.findViewById(R.id.layout_search);
		// An empty query matches every row, since each string contains "", so the full list is
		// shown and values is kept.
		if (search.contentEquals(""))
			setResults(search);
		else {
			// Example: with search "ali" and five contacts of which two match, values becomes
			// those two objects.
			values = setResults(search);
		}

		BackButton = (ImageButton) rootView.findViewById(R.id.button_back);
		BackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getFragmentManager().popBackStack();
			}
		});

		return rootView;
	}

	private JSONArray setResults(String text) {
		JSONArray array = new JSONArray();
		// Spaces are removed from the search as from the candidate text.
		String query = withoutDiacritics(text).replace("ı", "i").replace(" ", "");
		if (values != null) {
			SearchResults.removeAllViews();
			LayoutInflater inflater = getActivity().getLayoutInflater();
			for (int i = 0; i < values.length(); i++) {
				LinearLayout NewRow = (LinearLayout) inflater.inflate(R.layout.line_parameter_value, null, false);
				TextView ValueText = (TextView) NewRow.findViewById(R.id.text_name_value);
				TextView HiddenText = (TextView) NewRow.findViewById(R.id.line_parameter_hidden_value);

				final ImageView tick = (ImageView) NewRow.findViewById(R.id.image_value_select);
				try {
					JSONObject object = values.getJSONObject(i);
					String value = object.getString("text");
					// The key starts as the label, is replaced by "value" if present and then by
					// "phoneNumber", so a phone number wins when both exist.
					String key = value;
					if (object.has("value")) {
						key = object.getString("value");
					}
					if (object.has("phoneNumber")) {
						key = object.getString("phoneNumber");
						HiddenText.setText(key);
					}
					String check = value.replace(" ", "");
					check = withoutDiacritics(check).replace("ı", "i");
					// Example: query "Ali Can" becomes "alican" and matches the label "Ali Canlı",
					// which becomes "alicanli".
					if (check.contains(query)) {
						ValueText.setText(value);
						for (int k = 0; k < selecteds.length(); k++) {
							if (key.contentEquals(selecteds.getString(k))) {
								tick.setVisibility(View.VISIBLE);
								break;
							}
						}
						// The tag carries the key to the click handler, which passes it to the
						// callback as the phone argument.
						NewRow.setTag(key);
						final String finalKey = key;
						NewRow.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								String phone = (String) view.getTag();
								TextView ValueText = (TextView) view.findViewById(R.id.text_name_value);
								TextView HiddenText = (TextView) view.findViewById(R.id.line_parameter_hidden_value);
								String contact = ValueText.getText().toString();
								if (type == SINGLE) {
									try {
										String text = HiddenText.getText().toString();
										// Put the chosen number in place of the contact's placeholder
										if (!text.contentEquals("")) {
											AppStaticVariables.activity.CurrentNode = AppStaticFunctions.replace(
													AppStaticVariables.activity.CurrentNode , "[" + contact + "]", text);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									callback.contactSelected(contact, phone);
									getActivity().getSupportFragmentManager().popBackStack();
								}
								if (type == MULTI) {
									ImageView tick = (ImageView) view.findViewById(R.id.image_value_select);
									// A visible tick means the key is in selecteds, so this tap
									// removes its first copy; otherwise the key is appended and
									// the tick shown.
									if (tick.getVisibility() == View.VISIBLE) {
										tick.setVisibility(View.INVISIBLE);
										for (int i = 0; i < selecteds.length(); i++) {
											try {
												if (selecteds.getString(i).contentEquals(finalKey)) {
													selecteds.remove(i);
													break;
												}
											} catch (JSONException e) {
												Log.e("ContactFragment", e.getMessage());
											}
										}
									} else {
										tick.setVisibility(View.VISIBLE);
										selecteds.put(finalKey);
									}
								}
							}
						});
						// Only matching objects are returned and only their rows are added; rows
						// for non-matches are inflated and dropped.
						array.put(object);
						SearchResults.addView(NewRow);
					}
				} catch (JSONException e) {
					// A malformed entry is logged and skipped without stopping the loop.
					Log.e("setResults", e.getMessage());
				}
			}
		}
		return array;
	}

	@Override
	public void onDetach() {
		// Selections made in MULTI mode reach the caller only here, when the fragment leaves its
		// activity.
		if (callback != null) {
			if (type == MULTI)
				callback.multiSelected(selecteds);
		}
		AppStaticVariables.activity.closeKeyboard(BackButton.getWindowToken());
		super.onDetach();
	}

	/**
	 * NFD splits an accented letter into its base and a combining mark, the regex drops the marks,
	 * and the two case calls end in lower case; for example "Gül" becomes "gul". Callers then map
	 * ı to i.
	 */
	public static String withoutDiacritics(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD)
				.replaceAll("(?s)\\p{InCombiningDiacriticalMarks}", "").toUpperCase().toLowerCase();
	}

	/**
	 * contactSelected gets the label and key of a SINGLE pick; multiSelected gets the array of
	 * ticked keys.
	 */
	public interface IContact {
		void contactSelected(String contact, String phone);

		void multiSelected(JSONArray array);
	}

}
