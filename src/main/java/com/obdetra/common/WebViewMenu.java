/*
 * Builds the activity's bottom tab bar and slide-out drawer menu from JSON arrays in the app
 * config, and routes their clicks. Each config entry with "display" true becomes a transparent
 * Button whose tag holds the entry's "tag" and whose icon is a drawable looked up by the entry's
 * "image" name. Both menus send clicks to onMenuClick, which treats the tags prev, next, home,
 * refresh, share and slideMenu as fixed actions and loads the entry's url for any other tag. The
 * constructor creates the shared badge view, which the bottom "push" entry hosts and other classes
 * show or hide. The prev and next buttons are stored on the activity so their enabled state can be
 * refreshed elsewhere.
 */
package com.obdetra.common;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.obdetra.main.R;
import com.obdetra.main.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewMenu {

    public WebViewActivity activity;

    /**
     * Creates the badge as a hidden, empty TextView with a 1-point text size, so only its drawable
     * background is visible once it is shown.
     */
    public WebViewMenu(WebViewActivity a) {
        this.activity = a;

        this.activity.badgeView = new TextView(activity);
        this.activity.badgeView.setBackground(activity.getResources().getDrawable(R.drawable.badge_item_count));
        this.activity.badgeView.setText("");
        this.activity.badgeView.setTextSize(1);
        this.activity.badgeView.setTextColor(Color.WHITE);
        this.activity.badgeView.setVisibility(View.GONE);
    }

    /**
     * Returns false only when the bottom menu flag is off or cannot be read, after collapsing
     * bottomMenuView to zero height. If the flag is on, it returns true even when the list is
     * missing, empty or contains no displayed entries.
     */
    public boolean setBottomMenu() {
        Boolean bottomMenuListFlag = false;
        JSONArray bottomMenuList = null;

        try {
            // If reading the flag throws, it stays false and the bar is collapsed.
            bottomMenuListFlag = CommonUtil.getConfigBoolean(activity, "bottom_menu_list_flag");
        } catch(Exception e) {
            e.printStackTrace();
        }

        activity.bottomMenuView = activity.findViewById(R.id.bottomMenuView);

        if (!bottomMenuListFlag) {
            ViewGroup.LayoutParams params = activity.bottomMenuView.getLayoutParams();
            params.height = 0;

            activity.bottomMenuView.setLayoutParams(params);
            return false;
        }

        try {
            bottomMenuList = CommonUtil.getConfigArray(activity, "bottom_menu_list");
        } catch(Exception e) {
            e.printStackTrace();
        }


        if (bottomMenuList != null) {
            // The flag is known to be true here; an entry that is not a JSON object is logged and
            // skipped without stopping the loop.
            if (bottomMenuList.length() > 0 && bottomMenuListFlag) {

                for(int i = 0; i < bottomMenuList.length(); i++) {
                    JSONObject obj = null;
                    try {
                        obj = bottomMenuList.getJSONObject(i);
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }

                    if (obj != null) {
                        if (CommonUtil.getJsonBoolean(obj, "display")) {
                            String tag = CommonUtil.getJsonString(obj, "tag");
                            String image = CommonUtil.getJsonString(obj, "image");
                            String title = CommonUtil.getJsonString(obj, "text");

                            RelativeLayout itemLayout = new RelativeLayout(activity);
                            // Each item gets layout weight 1 inside bottomMenuView, so displayed
                            // entries share the bar's width equally; for example, four entries
                            // each take a quarter.
                            LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                            itemLayout.setLayoutParams(linParams);

                            activity.bottomMenuView.addView(itemLayout);

                            RelativeLayout itemSubLayout = new RelativeLayout(activity);
                            linParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                            itemSubLayout.setLayoutParams(linParams);

                            itemLayout.addView(itemSubLayout);

                            Button btn = new Button(activity);
                            btn.setTag(tag);
                            btn.setText(title);
                            btn.setTextSize(12);
                            btn.setBackgroundColor(Color.TRANSPARENT);

                            try {
                                // The icon is resolved by resource name at runtime; an unknown
                                // name or any other failure here is swallowed, leaving a text-only
                                // button.
                                Drawable drawable = activity.getResources().getDrawable(activity.getResources().getIdentifier(image, "drawable", activity.getPackageName()));
                                drawable.setBounds(110,10, 20, 20);
                                
                                btn.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
                            } catch(Exception e) {}

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT, 1
                            );
                            btn.setLayoutParams(params);
                            itemSubLayout.addView(btn);

                            // For the "push" entry, the shared badge is wrapped in a centered
                            // overlay inside the item, with 50 px of left and bottom padding to
                            // offset it from the icon.
                            if (tag.equals("push")) {
                                RelativeLayout rootLayout = new RelativeLayout(activity);
                                RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                );
                                rootParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                rootLayout.setPadding(50,0,0,50);

                                rootLayout.setLayoutParams(rootParams);

                                rootLayout.addView(activity.badgeView);

                                itemLayout.addView(rootLayout);
                            }

                            // An effectively final copy of obj is needed because the anonymous
                            // listener captures it.
                            JSONObject finalObj = obj;
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onMenuClick(v, finalObj);
                                }
                            });



                            // Keeps references to the prev and next buttons so
                            // WebViewUtil.setDisplayPrevNextBtn can dim or enable them later.
                            if (tag.equals("prev")) {
                                activity.btnPrev = btn;
                            } else if (tag.equals("next")) {
                                activity.btnNext =btn;
                            }

                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Fills slideMenuView with one full-width button per displayed entry. When the list is missing
     * or empty, or the flag is false or unreadable, the drawer is locked closed instead, so it
     * cannot be swiped open.
     */
    public void setSlideMenu() {
        Boolean slideMenuListFlag = false;
        JSONArray slideMenuList = null;

        try {
            slideMenuListFlag = CommonUtil.getConfigBoolean(activity, "slide_menu_list_flag");
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            slideMenuList = CommonUtil.getConfigArray(activity, "slide_menu_list");
        } catch(Exception e) {
            e.printStackTrace();
        }

        if (slideMenuList!=null) {
            if (slideMenuList.length() > 0 && slideMenuListFlag) {
                activity.slideMenuView = activity.findViewById(R.id.slideMenuView);

                for(int i = 0; i < slideMenuList.length(); i++) {
                    JSONObject obj = null;
                    try {
                        obj = slideMenuList.getJSONObject(i);
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }

                    if (obj != null) {
                        if (CommonUtil.getJsonBoolean(obj, "display") == true) {

                            String tag = CommonUtil.getJsonString(obj, "tag");
                            String title = CommonUtil.getJsonString(obj, "text");
                            String image = CommonUtil.getJsonString(obj, "image");

                            Button btn = new Button(activity);
                            btn.setTag(tag);
                            btn.setText(title);
                            btn.setGravity(Gravity.LEFT);
                            btn.setBackgroundColor(Color.TRANSPARENT);

                            try {
                                Drawable drawable = activity.getResources().getDrawable(activity.getResources().getIdentifier(image, "drawable", activity.getPackageName()));
                                btn.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                            } catch(Exception e) {}

                            // Converts 50 dp to pixels for each row's height; on a screen with
                            // density 2.0 this gives 100 px.
                            int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics());

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                pixel
                            );
                            btn.setLayoutParams(params);

                            activity.slideMenuView.addView(btn);

                            JSONObject finalObj = obj;
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onMenuClick(v, finalObj);
                                    // The drawer is closed after the click has been handled,
                                    // whatever the action was.
                                    activity.drawerLayout.closeDrawer(activity.drawerView);
                                }
                            });
                        }
                    }
                }

            } else {
                activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        } else {
            activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        }
    }

    /**
     * Reads the action from the view's tag and the target from the entry's url. Only tags outside
     * the fixed set use url, and they load it only when it is non-empty after the prefixing step.
     */
    public void onMenuClick(View v, JSONObject obj) {
        String tag = (String) v.getTag();
        String url = CommonUtil.getJsonString(obj, "url");

        Log.d("javara","tag : "+tag+", url : "+url);

        if (url.indexOf("://") <= 0) {
            url = CommonUtil.getHostUrl(activity)+url;
        }

        if (tag.equals("prev")) {
            if (activity.mWebview.canGoBack()) {
                activity.mWebview.goBack();
            }
        } else if (tag.equals("next")) {
            if (activity.mWebview.canGoForward()) {
                activity.mWebview.goForward();
            }
        } else if (tag.equals("home")) {
            activity.mWebview.loadUrl(CommonUtil.getHostUrl(activity));
        } else if (tag.equals("refresh")) {
            activity.mWebview.reload();
        } else if (tag.equals("share")) {
            activity.webViewUtil.urlShare("공유하기", activity.mWebview.getUrl());
        } else if (tag.equals("slideMenu")) {
            activity.drawerLayout.openDrawer(activity.drawerView);
        } else {
            if (url.length() > 0) {
                activity.mWebview.loadUrl(url);
            }
        }
    }
}
