/*
 * Builds its rows by hand. The constructor adds an optional title row, then inflateMenu reads a
 * menu resource into a spare PopupMenu's Menu, skips invisible and hidden items, and adds one
 * tappable TextView per item to either a vertical list or a three-column grid. Every row, the
 * title included, comes from the same row helper, so padding and colour stay the same throughout.
 */
package com.appyet.view;

import android.content.Context;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.usa.latest.news.R;

import java.util.List;

import app.util.DimenUtils;

/**
 * The bottom-sheet menu of an article: the items of a menu resource as rows (or grid cells), in
 * dark or light colours, each tap handed to the listener.
 */
public class MenuSheetView extends LinearLayout {
    public enum MenuType { LIST, GRID }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final MenuType menuType;
    private final OnMenuItemClickListener listener;
    private final boolean dark;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.menuType = menuType;
        this.listener = listener;
        this.dark = dark;
        if (title != null) {
            addView(row(title));
        }
    }

    /** Shows the menu's visible items, less the hidden ids. */
    public void inflateMenu(int menuRes, List<Integer> hiddenItemIds) {
        // The PopupMenu is used only to get a Menu object that MenuInflater can fill; it is never
        // shown.
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(VERTICAL);
        // Both containers are built, but only the one matching menuType is filled and added. Each
        // call appends another container, so calling inflateMenu twice shows the items twice.
        GridLayout grid = new GridLayout(getContext());
        grid.setColumnCount(3);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // hiddenItemIds must not be null; an empty list hides nothing.
            if (!item.isVisible() || hiddenItemIds.contains(item.getItemId())) {
                continue;
            }
            TextView row = row(item.getTitle());
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener's return value is ignored, and nothing here closes the sheet.
                    listener.onMenuItemClick(item);
                }
            });
            (menuType == MenuType.GRID ? grid : list).addView(row);
        }
        addView(menuType == MenuType.GRID ? grid : list);
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        int padding = DimenUtils.dpToPx(getContext(), 16);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setText(text);
        row.setTextColor(ContextCompat.getColor(getContext(), dark ? R.color.main_text_dark : R.color.main_text_light));
        return row;
    }
}
