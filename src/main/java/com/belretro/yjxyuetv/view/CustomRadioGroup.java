/*
 * Builds a horizontal row of a fixed number of indicator buttons in code and keeps exactly one of
 * them checked. The constructor sets the layout and orientation and then calls init, which creates
 * the buttons, keeps them in a list in the order they were added, and checks the first one.
 * setChecked later moves the check by list position.
 */
package com.belretro.yjxyuetv.view;

import android.app.Activity;
import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belretro.androidcore.utils.UiUtils;
import com.belretro.yjxyuetv.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  自定义RadioGroup
 */
public class CustomRadioGroup extends RadioGroup{
    /**
     * Cast from the constructor's Context, so the group can only be built with an Activity; any
     * other Context throws a ClassCastException.
     */
    private Activity mcontext;
    private int size;
    /**
     * Buttons in the order they were added, so a list index is also the button's child position in
     * the row.
     */
    private List<RadioButton> lists = new ArrayList<RadioButton>();
    public CustomRadioGroup(Context context,int size) {
        super(context);
        this.size = size;
        this.mcontext = (Activity)context;
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        setOrientation(RadioGroup.HORIZONTAL);
        init();
    }

    private void init(){
        // A size of zero makes no buttons, and setChecked(0) then returns at its empty-list check.
        if(size < 0){
            return;
        }
        for(int i = 0;i < size;i++){
            RadioButton radioButton = new RadioButton(mcontext);
            // Each button is a 25 by 25 dp square converted to pixels, with a right margin taken
            // from a dimension resource.
            LayoutParams params = new LayoutParams(UiUtils.dip2px(mcontext,25), UiUtils.dip2px(mcontext,25));
            params.rightMargin = mcontext.getResources().
                    getDimensionPixelSize(R.dimen.screening_jian_imageView_layout_margin_right);
            radioButton.setLayoutParams(params);
            // The transparent button drawable hides the radio circle, so only the selector
            // background shows the checked state.
            radioButton.setButtonDrawable(android.R.color.transparent);
            radioButton.setBackgroundResource(R.drawable.bg_radiobutton_selector);
            addView(radioButton);
            lists.add(radioButton);
        }
        setChecked(0);
    }

    public void setChecked(int position){
        if(lists == null || lists.size() < 1){
            return;
        }
        // Positions outside 0 to size-1 are ignored and leave the current check as it was; for
        // example, with 3 buttons, position 3 returns here.
        if(position < 0 || position > lists.size()-1){
            return;
        }
        // Every button is cleared by hand before the chosen one is checked, so exactly one stays
        // checked.
        Iterator<RadioButton> iterator = lists.iterator();
        while (iterator.hasNext()){
            RadioButton b = iterator.next();
            b.setChecked(false);
        }
        RadioButton radioButton = lists.get(position);
        radioButton.setChecked(true);
    }
}
