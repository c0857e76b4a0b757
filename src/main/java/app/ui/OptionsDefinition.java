/*
 * Holds the options row's title and card list for Gson to fill.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

import app.card.CardItem;

/**
 * The options page as raw/vimu_options describes it (read with Gson): the row title and its
 * cards.
 */
public class OptionsDefinition {
    private String title;
    /**
     * Starts empty, so getItems gives a list even when nothing sets it; callers get this same
     * list, not a copy.
     */
    private List<CardItem> items = new ArrayList<>();

    public List<CardItem> getItems() {
        return items;
    }

    /**
     * The row title, the header of the cards' row.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
