package com.selratia.adham_slimane;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content, its action bar and title, and takes Up
 * back to the first of the screen's parents that is an activity of this app.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells once, for the screen class that holds it, whether one of its parents can be opened.
     */
    public static class ParentChecker {
        private Boolean reachable;

        /**
         * The theme name is the one the screens were made with; every parent here takes it.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            if (reachable == null) {
                reachable = activity.getParentIntent() != null;
            }
            return reachable;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the toolbar's colours are known; -1 for a colour that none was found for.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /**
     * Called after the screen is first laid out, for the ads that wait for it. The base class
     * shows no ad of its own.
     */
    public void onDelayedAdLoad() {
    }

    Intent getParentIntent() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                Intent intent = new Intent().setClassName(this, name);
                if (getPackageManager().resolveActivity(intent, 0) != null) {
                    return intent;
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = isDetailActivity() ? null : getParentIntent();
            if (parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
