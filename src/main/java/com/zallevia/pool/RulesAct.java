/*
 * Shows one rules page inside a ScrollView, chosen from a dropdown whose entries come from a
 * string array. The start index comes from the ind extra and defaults to 0. It is applied to the
 * dropdown and also by a direct call to onDropdownSelected, so the page appears without waiting
 * for a selection event.
 */
package com.zallevia.pool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ScrollView;

import com.zallevia.menu.DropdownButton;
import com.zallevia.menu.DropdownListener;

public class RulesAct extends Activity implements DropdownListener {
    private Context context;

    /**
     * The extra key that onCreate reads; start shows how to set it.
     */
    public static String indexExtra = "ind";

    private ScrollView container;
    private DropdownButton dropdown;


    public static void start(Activity activity, int pageInd) {
        Intent i = new Intent(activity, RulesAct.class);
        i.putExtra(indexExtra, pageInd);
        activity.startActivity(i);
    }

    /**
     * Clears the container first, since a ScrollView holds only one direct child. A position
     * outside 0 to 3 leaves the container empty.
     */
    @Override
    public void onDropdownSelected(DropdownButton dropDown, int position) {
        container.removeAllViews();
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (position) {
            case 0:
                factory.inflate(R.layout.rules_8ball, container);
                break;
            case 1:
                factory.inflate(R.layout.rules_9ball, container);
                break;
            case 2:
                factory.inflate(R.layout.rules_make15, container);
                break;
            case 3:
                factory.inflate(R.layout.rules_tournament, container);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rules);
        context = getApplicationContext();

        // An intent without the extra opens page 0, the eight-ball rules.
        int pageInd = getIntent().getIntExtra(indexExtra, 0);

        container = (ScrollView) findViewById(R.id.container);
        dropdown = (DropdownButton) findViewById(R.id.dropdown_rules_gametype);
        // The entries of R.array.spin_rules must follow the same order as the cases in onDropdownSelected.
        dropdown.setValues(this, context.getResources().getStringArray(R.array.spin_rules));
        dropdown.selectIndex(pageInd);
        dropdown.setDropdownListener(this);

        // Instant apply
        this.onDropdownSelected(dropdown, pageInd);
    }
}
