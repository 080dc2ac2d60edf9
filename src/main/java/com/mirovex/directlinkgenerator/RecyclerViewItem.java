/*
 * Holds one list entry's display name, original shared link and derived direct link, set by the
 * constructor.
 */
package com.mirovex.directlinkgenerator;

public class RecyclerViewItem {

    String name, original_link, direct_link;

    RecyclerViewItem(String name, String original_link, String direct_link) {
        this.name = name;
        this.original_link = original_link;
        this.direct_link = direct_link;
    }

}
