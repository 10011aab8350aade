/*
 * Gives a framework PreferenceActivity the AppCompat support action bar by sending lifecycle,
 * content-view, title and menu calls through one AppCompatDelegate that is created the first time
 * any of them needs it. The home, back and resource flags are read only once, inside onCreate, so
 * subclasses must set them before calling super.onCreate. onTitleClick hands each clicked title to
 * the subclass's performTitleAction.
 */
package com.zenvavio.workspace.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PreferenceActivity with the support action bar. The settings made before onCreate (home,
 * back, preferences resource) are kept and applied there.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;
    private boolean displayHome;
    private boolean displayBack;
    private int preferencesResource;

    public void setDisplayHomeEnabled(boolean enabled) {
        displayHome = enabled;
    }

    public void setDisplayBackEnabled(boolean enabled) {
        displayBack = enabled;
    }

    public void setPreferencesResource(int resource) {
        preferencesResource = resource;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installViewFactory has to run before the delegate's onCreate and before super.onCreate
        // inflates anything, or AppCompat's view substitution does not apply to those views.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The bar comes from the delegate, not from getActionBar(), and can be null, for example
        // with a theme that has no action bar; the flags are then ignored.
        ActionBar actionBar = getCompatActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(displayHome);
            actionBar.setDisplayHomeAsUpEnabled(displayBack);
        }
        // Zero is the field's default and means no resource was set, so no preferences are added.
        if (preferencesResource != 0) {
            addPreferencesFromResource(preferencesResource);
        }
    }

    public ActionBar getCompatActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * The action taken for a clicked title.
     */
    public abstract void performTitleAction(String title);

    public void onTitleClick(String title) {
        performTitleAction(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content goes only to the delegate so that its decor, including the support action bar,
        // wraps the view; super is never called for these methods.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the support action bar's title in step with the activity title.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Goes to the delegate so that the support action bar rebuilds its menu.
        getDelegate().invalidateOptionsMenu();
    }

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // The null second argument means no AppCompatCallback.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
