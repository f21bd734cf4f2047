package me.dahi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import me.dahi.core.entities.Card;
import me.dahi.core.entities.Line;
import me.dahi.core.views.CardViewHolder;

/** How a Card's lines become card_content rows, and the selection shape of parameter lines. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

    @Before
    public void setUp() {
        // The activity the card views are made for; it is not started.
        DahiActivity activity = Robolectric.buildActivity(DahiActivity.class).get();
        AppStaticVariables.activity = activity;
        AppStaticVariables.inflater = LayoutInflater.from(activity);
        AppStaticVariables.picasso = null;
    }

    @After
    public void tearDown() {
        AppStaticVariables.activity = null;
        AppStaticVariables.inflater = null;
    }

    /** As DahiActivity.createTopCard does: a new card_dialog holder, then bindCard. */
    private static LinearLayout render(Line... lines) {
        Card card = new Card();
        card.lines.addAll(Arrays.asList(lines));
        CardViewHolder holder = new CardViewHolder(AppStaticVariables.inflater.inflate(R.layout.card_dialog, null), true, 1);
        AppStaticFunctions.bindCard(card, holder);
        return holder.CardContent;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void lineFormsRenderAsTheirKind() {
        View title = render(new Line(1, "Sizi duyamadım", null)).getChildAt(0);
        assertEquals("Sizi duyamadım", text(title, R.id.text_title_result));
        assertEquals(0, title.findViewById(R.id.text_url).getLayoutParams().height);

        View pair = render(new Line("Yazar", "Orhan", "", true)).getChildAt(0);
        assertEquals("Yazar : ", text(pair, R.id.text_label));
        assertEquals("Orhan", ((TextView) ((ViewGroup) pair.findViewById(R.id.text_flow)).getChildAt(0)).getText().toString());

        View notif = render(new Line("Yeni duyuru", "http://server.example/d", "notif", false)).getChildAt(0);
        assertEquals("Yeni duyuru", text(notif, R.id.text_message));
        assertEquals(View.VISIBLE, notif.findViewById(R.id.image_go).getVisibility());

        View info = render(new Line("Kitap", "Roman", "", false)).getChildAt(0);
        assertEquals("Kitap", text(info, R.id.text_title_info));
        assertEquals("Roman", text(info, R.id.text_sub_info));
    }

    @Test
    public void bindCardWalksTheLinesInOrderSoEachRowLandsWhereItsProducerMeantIt() {
        // The search card of DahiActivity.setSearchResults: description put first, then the
        // header, then the key/value pairs; header and description prepend, pairs append.
        LinearLayout content = render(
                new Line("", "Açıklama", false),
                new Line("Kitap", "Roman", "", false),
                new Line("Yazar", "Orhan", "", true),
                new Line("Yıl", "1990", "", true),
                new Line("Ara", "search", new java.util.ArrayList<Object>(), false));
        assertEquals(5, content.getChildCount());
        assertNotNull(content.getChildAt(0).findViewById(R.id.text_title_info));
        assertEquals("Açıklama", text(content.getChildAt(1), R.id.text_desc_result));
        assertEquals("Yazar : ", text(content.getChildAt(2), R.id.text_label));
        assertEquals("Yıl : ", text(content.getChildAt(3), R.id.text_label));
        assertEquals("Ara", text(content.getChildAt(4), R.id.button_line));
    }

    @Test
    public void setSelectedMatchesTextOrValueAndGetSelectedReadsItBack() throws Exception {
        JSONObject param = new JSONObject("{type:'array',values:[{text:'Ali',value:'5551'},{text:'Veli',value:'5552'},{text:'Ayşe'}]}");
        Object[] none = AppStaticFunctions.getSelected(param);
        assertEquals(-1, none[0]);
        assertEquals("", none[1]);
        assertEquals(Arrays.asList("Ali", "Veli", "Ayşe"), none[2]);
        assertEquals(Arrays.asList("5551", "5552"), none[3]);

        param.put("values", AppStaticFunctions.setSelected(param.getJSONArray("values"), "Veli"));
        assertEquals(1, AppStaticFunctions.getSelected(param)[0]);
        assertEquals("Veli", AppStaticFunctions.getSelected(param)[1]);

        JSONArray values = AppStaticFunctions.setSelected(param.getJSONArray("values"), "5551");
        param.put("values", values);
        assertEquals(0, AppStaticFunctions.getSelected(param)[0]);
        assertEquals("Ali", AppStaticFunctions.getSelected(param)[1]);
        assertFalse(values.getJSONObject(1).optBoolean("selected", false));
    }
}
