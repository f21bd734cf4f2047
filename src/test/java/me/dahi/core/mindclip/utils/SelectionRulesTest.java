package me.dahi.core.mindclip.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The selection rule the reminder parameters rest on: ParameterFragment's toggle, then save. */
@RunWith(RobolectricTestRunner.class)
public class SelectionRulesTest {

    private static void tap(JSONObject param, Object tag) {
        JSONUtils.toggleParamSelected(param, tag);
        JSONUtils.saveParamSelecteds(param);
    }

    @Test
    public void arrayParamsAreSingleChoiceOthersMultiAndKeysWinOverTexts() throws Exception {
        JSONObject clip = new JSONObject("{params:{"
                + "day:{type:'array',values:[{key:'mon',text:'Pazartesi'},{key:'tue',text:'Salı'},{text:'Her gün'}]},"
                + "topic:{type:'list',values:[{key:'news',text:'Haber'},{text:'Hava'}]}}}");
        JSONObject day = clip.getJSONObject("params").getJSONObject("day");
        JSONObject topic = clip.getJSONObject("params").getJSONObject("topic");

        tap(day, "mon");
        tap(day, "tue");
        assertEquals(Arrays.asList("tue"), JSONUtils.getParamSelecteds(day));
        tap(day, "Her gün");
        assertEquals(Arrays.asList("Her gün"), JSONUtils.getParamSelecteds(day));
        tap(day, "Her gün");
        assertEquals(0, day.getJSONArray("selected_values").length());

        tap(topic, "news");
        tap(topic, "Hava");
        assertEquals(Arrays.asList("news", "Hava"), JSONUtils.getParamSelecteds(topic));
        assertEquals(Arrays.asList("Haber", "Hava"), JSONUtils.getParamSelectedTexts(topic));

        tap(day, "tue");
        assertEquals(3, JSONUtils.getSelecteds(clip).size());
        assertEquals(true, JSONUtils.getSelecteds(clip).containsAll(Arrays.asList("tue", "news", "Hava")));
    }
}
