/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a tab container.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private final List<Control> items = new ArrayList<>();
    private String currentTab;

    /**
     * Nothing sets currentTab here, so this always gives null, unlike the platform, which gives
     * the selected tab's key.
     */
    public String getCurrentTab() {
        return currentTab;
    }

    public List<Control> getItems() {
        return items;
    }
}
