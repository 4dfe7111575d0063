/*
 * Lets the user pick the app language from a grid of flag items, four per row, with the stored
 * language preselected. Clicking an item only moves the highlight. The OK button saves the code at
 * selectedIndex through AppPreferences and dismisses; the next-time button dismisses without
 * saving.
 */
package com.dratazo.rallavel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.rallavel.view.LanguageItemView;

public class LanguageDialog extends Dialog implements View.OnClickListener {
    private View okView;
    private View nextTimeView;

    private LinearLayout linearView;
    private TextView messageView;

    /**
     * Sized from languageNames. languageNames, languageFlags and languageCodes are parallel arrays
     * indexed together, so they must keep the same length and order.
     */
    private LanguageItemView[] itemViews = new LanguageItemView[languageNames.length];
    /**
     * Index into the parallel arrays; stays 0, the first language, when the stored language
     * matches no code.
     */
    private int selectedIndex;

    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    static final int[] languageNames = new int[]{
            R.string.language_en,
            R.string.language_fr,
            R.string.language_de,
            R.string.language_it,
            R.string.language_pt,
            R.string.language_ru,
            R.string.language_es,
    };

    static final int[] languageFlags = new int[]{
            R.mipmap.ic_english,
            R.mipmap.ic_french,
            R.mipmap.ic_german,
            R.mipmap.ic_italian,
            R.mipmap.ic_portuguese,
            R.mipmap.ic_russian,
            R.mipmap.ic_spanish,
    };

    private String[] languageCodes = {
            "en",
            "fr",
            "de",
            "it",
            "pt",
            "ru",
            "es"
    };

    public LanguageDialog(Context context) {
        super(context, R.style.CustomNormalDialog);
        setContentView(R.layout.dialog_select_language);
        setCancelable(false);
        initViews();
    }

    private void initViews() {
        okView = findViewById(R.id.ok_view);
        okView.setOnClickListener(this);
        nextTimeView = findViewById(R.id.next_time);
        nextTimeView.setOnClickListener(this);
        messageView = (TextView)findViewById(R.id.message_view);
        linearView = (LinearLayout)findViewById(R.id.linear_view);

        int itemsPerRow = 4;
        // Ceiling division: with 7 languages, rows = (7 + 3) / 4 = 2 and last = 7 % 4 = 3, so row
        // 0 holds items 0 to 3 and row 1 holds items 4 to 6.
        int rows = (languageFlags.length + itemsPerRow - 1) / itemsPerRow;
        int last = languageFlags.length % itemsPerRow;
        AppPreferences preferences = new AppPreferences(getContext());
        String lang = preferences.getAppLanguage();
        for (int i=0; i<rows; i++) {
            int num = (i==rows-1) ? last : itemsPerRow;
            LinearLayout linearLayout = new LinearLayout(getContext());
            for (int j=0; j<num; j++) {
                LanguageItemView itemView = new LanguageItemView(getContext());
                // Flat index across rows; for example, row 1, column 2 is index 6.
                int index = i*itemsPerRow + j;
                boolean itemSelected = lang.equals(languageCodes[index]);
                if (itemSelected) {
                    selectedIndex = i*itemsPerRow + j;
                }
                itemView.bind(index, languageFlags[index], languageNames[index], itemSelected);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Equal weights split each row evenly among its items.
                params.weight = 1;
                itemViews[index] = itemView;
                itemView.setOnClickListener(this);
                linearLayout.addView(itemView, params);
            }

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearView.addView(linearLayout, p);
        }
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The confirm listener runs before the language is saved, so AppPreferences still holds
        // the previous value while it runs.
        if (v == okView) {
            if (confirmListener != null) {
                confirmListener.onClick(v);
            }
            AppPreferences preferences = new AppPreferences(getContext());
            preferences.setAppLanguage(languageCodes[selectedIndex]);
            dismiss();
        } else if (v == nextTimeView) {
            if (cancelListener != null) {
                cancelListener.onClick(v);
            }
            dismiss();
        }else {
            selectItem(v);
        }
    }

    /**
     * Highlights only the clicked item and records its index; nothing is saved until OK is
     * pressed.
     */
    private void selectItem(View v) {
        for (int i=0; i<itemViews.length; i++) {
            if (v == itemViews[i]) {
                itemViews[i].setItemSelected(true);
                selectedIndex = i;
            } else {
                itemViews[i].setItemSelected(false);
            }
        }
    }

    /**
     * Dialog's default back handling only cancels a cancelable dialog, and setCancelable(false)
     * was set, so this dismisses explicitly to let back close it.
     */
    @Override
    public void onBackPressed() {
        dismiss();
        super.onBackPressed();
    }
}
