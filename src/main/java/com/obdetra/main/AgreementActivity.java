/*
 * Shows a consent screen built from the agreement section of the stored config and returns the
 * user's choices to the caller. onCreate builds the views only when that section has a non-empty
 * list. initAgree then adds a title button and a checkbox for each displayed item, keyed by its
 * tag, and records which tags are required. Each checkbox click, and the check-all button, calls
 * checkConfirm, which enables the confirm button only while all required boxes are checked.
 * Confirming puts a "y" extra for each checked tag into the result and finishes.
 */
package com.obdetra.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obdetra.common.CommonUtil;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgreementActivity extends Activity {
    private Activity activity;
    private Button btnCheckAll;
    /**
     * Insertion order matches display order, which check-all relies on to find the first box. A
     * repeated tag replaces the earlier entry while both sets of views stay on screen.
     */
    private Map<String, CheckBox> checkBoxes = new LinkedHashMap<>();
    /**
     * Holds only the tags of items with require set. The value is always true, and only the keys
     * are read.
     */
    private Map<String, Boolean> requires = new HashMap<>();
    private Button btnConfirm;

    LinearLayout agreementView = null;
    private String tmpUrl = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("javara","AgreementActivity");
        activity = this;
        setContentView(R.layout.agreement_activity);

        JSONObject agreement = CommonUtil.getConfigObj(activity, "agreement");
        // With no config section or an empty list, initAgree isn't called and the layout's buttons
        // get no click listeners.
        if(agreement != null && CommonUtil.getJsonArray(agreement, "list").length() > 0){
            initAgree(agreement);
        }
    }

    public void initAgree(JSONObject agreement){
        String title = CommonUtil.getJsonString(agreement, "title");
        String btn_all_agree = CommonUtil.getJsonString(agreement, "btn_all_agree");
        String btn_confirm = CommonUtil.getJsonString(agreement, "btn_confirm");
        JSONArray agreementList = CommonUtil.getJsonArray(agreement, "list");
        agreementView = activity.findViewById(R.id.agreementView);
        for (int i=0; i<agreementList.length(); i++){
            JSONObject item = null;
            try {
                item = agreementList.getJSONObject(i);
            }catch(JSONException e){
                e.printStackTrace();
            }

            // Items with display false get no views and no map entry, so they are neither required
            // nor returned.
            if(CommonUtil.getJsonBoolean(item, "display")==false) continue;

            final String TAG = CommonUtil.getJsonString(item, "tag");
            final String TITLE = CommonUtil.getJsonString(item, "text");
            final String DESC = CommonUtil.getJsonString(item, "desc");
            final String ALERT_MSG = CommonUtil.getJsonString(item, "alert_msg");
            final String URL = CommonUtil.getJsonString(item, "url");

            Button button = new Button(activity);
            button.setTag(TAG);
            button.setText(TITLE);
            button.setTextSize(13);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Font resources can be loaded this way only from Android O on. Older versions
                // keep the default typeface, which the next line makes bold.
                button.setTypeface(getResources().getFont(R.font.nanumgothic));
            }
            button.setTypeface(button.getTypeface(), Typeface.BOLD);
            button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            button.setTextColor(Color.BLACK);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setPadding(0,0,0,0);
            // Sizes are in pixels: a height of 100 with weight 1, and the negative bottom margin
            // pulls the checkbox 20 pixels up under its title.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100, 1);
            buttonParams.leftMargin = 20;
            buttonParams.bottomMargin = -20;
            button.setLayoutParams(buttonParams);

            // Only items with an alert message or a URL are underlined and clickable; the others
            // stay plain labels.
            if(ALERT_MSG.length() > 0 || URL.length() > 0){
                button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        gotoBrowserUrl(ALERT_MSG, URL);
                    }
                });
            }

            agreementView.addView(button);

            CheckBox checkBox = new CheckBox(activity);
            checkBox.setTag(TAG);
            checkBox.setText(DESC);
            checkBox.setTextSize(12);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                checkBox.setTypeface(getResources().getFont(R.font.nanumgothic));
            }
            checkBox.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            checkBox.setTextColor(Color.BLACK);
            checkBox.setBackgroundColor(Color.TRANSPARENT);
            checkBox.setButtonTintList(ColorStateList.valueOf(Color.GRAY));
            // Also fires on programmatic setChecked, so the tint stays in step when check-all
            // toggles the boxes.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                    if(isChecked)
                        buttonView.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.color_deep_dark_gray)));
                    else
                        buttonView.setButtonTintList(ColorStateList.valueOf(Color.GRAY));
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.bottomMargin = 10;
            checkBox.setLayoutParams(params);
            // onClick runs after the box has toggled, so checkConfirm sees the new state.
            // Programmatic changes don't trigger it, which is why check-all calls checkConfirm
            // itself.
            checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    checkConfirm();
                }
            });
            agreementView.addView(checkBox);

            if(CommonUtil.getJsonBoolean(item, "require")){
                requires.put(TAG, true);
            }
            checkBoxes.put(TAG, checkBox);
        }

        final TextView textView = findViewById(R.id.title);
        textView.setVisibility(View.GONE);
        if(title.length() > 0) {
            textView.setText(title);
            textView.setVisibility(View.VISIBLE);
        }

        btnCheckAll = findViewById(R.id.btn_terms_check_all);
        btnCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first box decides the toggle: if it is checked, all boxes are cleared,
                // otherwise all are checked. For [checked, unchecked, checked] every box ends
                // unchecked; for [unchecked, checked, checked] every box ends checked.
                CheckBox firstCheckBox = null;
                if (!checkBoxes.isEmpty()){
                    firstCheckBox = checkBoxes.values().iterator().next();
                }
                Boolean booleanChecked = firstCheckBox != null && firstCheckBox.isChecked();

                for(Map.Entry<String, CheckBox> checkbox : checkBoxes.entrySet()) {
                    CheckBox cb = checkBoxes.get(checkbox.getKey());
                    if(cb != null){
                        if(booleanChecked){
                            cb.setChecked(false);
                        } else {
                            cb.setChecked(true);
                        }
                    }
                }
                checkConfirm();
            }
        });
        if(!btn_all_agree.isEmpty()){
            btnCheckAll.setText(btn_all_agree);
        }

        btnConfirm = findViewById(R.id.btn_terms_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchHomeScreen();
            }
        });
        if(!btn_confirm.isEmpty()){
            btnConfirm.setText(btn_confirm);
        }
        // Sets the initial state. The button is disabled when any item is required, since all
        // boxes start unchecked, and enabled when none is.
        checkConfirm();
    }

    public void gotoBrowserUrl(final String ALERT_MSG, final String URL){
        // Kept in a field so the dialog's OK button opens the URL of the most recently tapped
        // title.
        tmpUrl = URL;
        // With an alert message the URL opens only after OK, and cancel just dismisses the dialog.
        // Without a message the URL opens immediately.
        if(ALERT_MSG.length() > 0){
            AlertDialog dialog = new AlertDialog.Builder(AgreementActivity.this)
                    .setMessage(ALERT_MSG)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Do nothing
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openBrowser(tmpUrl);
                        }
                    })
                    .setCancelable(true)
                    .create();
            dialog.show();
        } else {
            openBrowser(tmpUrl);
        }
    }

    public void openBrowser(String URL){
        try{
            // URI_INTENT_SCHEME accepts both intent: URIs and plain ones. Only the data string is
            // kept and reopened as ACTION_VIEW, so a plain https address becomes the data itself.
            // A malformed string throws URISyntaxException, which is printed, and nothing opens.
            Intent browserIntent = Intent.parseUri(URL, Intent.URI_INTENT_SCHEME);
            Uri uri = Uri.parse(browserIntent.getDataString());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }catch(URISyntaxException e){
            e.printStackTrace();
        }
    }

    /**
     * Starts true and turns false on any unchecked required box, so with no required items the
     * button is always enabled. For example, with a and b required and only a checked, the button
     * stays disabled.
     */
    public void checkConfirm(){
        Boolean confirm = true;
        for(Map.Entry<String, Boolean> require : requires.entrySet()){
            String key = require.getKey();
            CheckBox cb = checkBoxes.get(key);
            if(!cb.isChecked()){
                confirm = false;
            }
        }

        if(confirm){
            btnConfirm.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_agreement_confirm_enable));
            btnConfirm.setTextColor(ContextCompat.getColor(this, R.color.color_black));
            btnConfirm.setEnabled(true);
        }else{
            btnConfirm.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_agreement_confirm_disable));
            btnConfirm.setTextColor(ContextCompat.getColor(this, R.color.signin_default));
            btnConfirm.setEnabled(false);
        }
    }

    private void launchHomeScreen() {
        Intent returnIntent = new Intent();
        for(Map.Entry<String, CheckBox> checkbox : checkBoxes.entrySet()) {
            CheckBox cb = checkBoxes.get(checkbox.getKey());
            if(cb == null || !cb.isChecked())
                continue;

            // Only checked tags get an extra, so the caller sees "y" for accepted items and no key
            // for the rest. With a checked and b unchecked, the result holds just a=y.
            returnIntent.putExtra(checkbox.getKey(), "y");
        }
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
