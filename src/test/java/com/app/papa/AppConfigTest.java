/*
 * Checks two AppConfig helpers: the capped id list with its string round trip, and how a region
 * name is cut to its main-area form.
 */
package com.app.papa;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The rules the feed, the article screens and the location rest on. */
public class AppConfigTest {

    @Test
    public void idListsKeepTheNewestHundredAndRemoveByValue() {
        ArrayList<Integer> viewed = new ArrayList<Integer>();
        for (int id = 1; id <= 101; id++) AppConfig.AddToList(viewed, id, 100);
        // After 101 adds with a cap of 100, id 1 is gone and 2 heads the list; adding 50 again
        // leaves the size at 100.
        AppConfig.AddToList(viewed, 50, 100);
        assertEquals(100, viewed.size());
        assertEquals(2, (int) viewed.get(0));
        AppConfig.DelFromList(viewed, 3);
        assertFalse(viewed.contains(3));
        assertTrue(viewed.contains(2));

        ArrayList<Integer> back = new ArrayList<Integer>();
        AppConfig.Str2List(back, null);
        // A null string first, then the List2Str text, must give back a list equal to viewed,
        // order included.
        AppConfig.Str2List(back, AppConfig.List2Str(viewed));
        assertEquals(viewed, back);
    }

    @Test
    public void mainAreaDropsTheAdministrativeSuffix() {
        List<String> names = List.of("广东省", "深圳市", "香港特别行政区", "广西壮族自治区", "新疆维吾尔自治区", "南山区");
        List<String> areas = new ArrayList<String>();
        for (String n : names) areas.add(AppConfig.CONVERSE_MAIN_AREA(n));
        assertEquals(List.of("广东", "深圳", "香港", "广西", "新疆", "南山区"), areas);
    }
}
