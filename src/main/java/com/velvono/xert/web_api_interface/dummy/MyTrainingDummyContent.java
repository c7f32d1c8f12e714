/*
 * Holds a fixed sample set of four training items, built once when the class loads and kept both
 * as an ordered list and as a map keyed by id. The static block feeds each item through addItem,
 * which writes to both collections so lookups by id and list order stay in step.
 */
package com.velvono.xert.web_api_interface.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyTrainingDummyContent {

    /**
     * A list of dummy training items.
     */
    public static final List<MyTrainingDummyItem> ITEMS = new ArrayList<MyTrainingDummyItem>();

    /**
     * A map of dummy training items, keyed by id.
     */
    public static final Map<String, MyTrainingDummyItem> ITEM_MAP = new HashMap<String, MyTrainingDummyItem>();

    static {
        // Add some dummy items.
        addItem(new MyTrainingDummyItem("1", "SMART - LUCY IN THE SKY WITH DIAMONDS - 95", "02:10:00", "166", "Endurance", true));
        addItem(new MyTrainingDummyItem("2", "SMART - NO TIME TO CRY - EXTENDED MIX", "01:46:00", "121", "Endurance", false));
        addItem(new MyTrainingDummyItem("3", "SMART - LUCY IN THE SKY WITH DIAMONDS - 100", "02:10:00", "173", "Endurance", false));
        addItem(new MyTrainingDummyItem("4", "SMART - COMFORTABLY NUMB", "01:40:00", "122", "Endurance", true));
    }

    /**
     * An item whose id is already present is appended to the list again but replaces the map
     * entry, so the two collections would then differ in size.
     */
    public static void addItem(MyTrainingDummyItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    public static class MyTrainingDummyItem {
        public final String id;
        public final String name;
        public final String duration;
        public final String xss;
        public final String focus;
        public final boolean selected;

        /**
         * Every value except selected is stored as text, such as a duration of 02:10:00, so
         * callers must parse it before doing arithmetic.
         */
        public MyTrainingDummyItem(String id, String name, String duration, String xss, String focus, boolean selected) {
            this.id = id;
            this.name = name;
            this.duration = duration;
            this.xss = xss;
            this.focus = focus;
            this.selected = selected;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
