/*
 * Subclasses give the layout, toolbar flags and section list through the abstract methods.
 * onCreate calls setContentView(), which reaches setContentView(int) here; that overload decides
 * whether the layout goes inside a drawer and sets drawerLayout. onCreate then sets the action bar
 * up as hidden, as a drawer toggle, or with Up, in that order of choice. onOptionsItemSelected
 * lets the drawer toggle take a selected item first, then handles Up on detail screens.
 */
package com.mivorio.dev459376.app967193;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of every screen: puts up the toolbar, and on a top-level screen a navigation drawer listing
 * the sections of getParentClassNamesArray(); a detail screen shows Up instead.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Set only by setContentView(int) on drawer screens; null otherwise, which onCreate reads to
     * choose between the drawer toggle and Up.
     */
    private DrawerLayout drawerLayout;
    /**
     * Created only when a drawer exists; onOptionsItemSelected checks it for null.
     */
    private ActionBarDrawerToggle drawerToggle;

    /** Each screen sets its own layout here. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the action bar checks, so drawerLayout is already set when the branches
        // below read it.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            // Without an action bar, onToolbarSwatchReady is not called either.
            return;
        }
        if (!isToolbarEnabled()) {
            actionBar.hide();
        } else if (drawerLayout != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            actionBar.setDisplayHomeAsUpEnabled(true);
            drawerToggle.syncState();
        } else if (isDetailActivity()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Both colours -1, so the theme's own colours apply.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * On a top-level screen whose sections are reachable, the layout goes inside a drawer whose
     * panel lists the sections by their activities' titles.
     */
    @Override
    public void setContentView(int layoutResID) {
        // These screens keep their plain layout and drawerLayout stays null.
        if (isDetailActivity() || !isParentReachable()) {
            super.setContentView(layoutResID);
            return;
        }
        super.setContentView(R.layout.navigation_drawer);
        // Inflates the screen's layout straight into the drawer's content frame.
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame), true);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < classNames.length; i++) {
            try {
                // The title is the activity's label as the PackageManager reports it; a class it
                // cannot find is listed by its class name.
                titles[i] = packageManager.getActivityInfo(sectionComponent(classNames[i]), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                titles[i] = classNames[i];
            }
        }
        ListView sections = (ListView) findViewById(R.id.drawer_list);
        sections.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        sections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                // classNames is the array the titles were built from, so row i opens
                // classNames[i].
                startActivity(new Intent().setComponent(sectionComponent(classNames[position])));
            }
        });
    }

    private ComponentName sectionComponent(String className) {
        // Class names are relative to the package: "Podcast" becomes the package name followed by
        // ".Podcast".
        return new ComponentName(this, getPackageName() + "." + className);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called with the toolbar's colours, -1 where the theme's own apply. */
    protected void onToolbarSwatchReady(int primaryColor, int darkColor) {
    }

    public void onDelayedAdLoad() {
    }

    /** The options menu of a screen that inflated its own items; showMenu says whether it shows. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu shows only when the base class agrees and showMenu is true.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On drawer screens the toggle handles the home button first, opening or closing the
        // drawer.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            // FLAG_ACTIVITY_CLEAR_TOP returns to an existing parent instance rather than stacking
            // a new one, and finish removes this screen.
            startActivity(NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class MivorioHelper {
        /** The sections are reachable through the "material" navigation drawer when there are any. */
        public boolean isReachable(MivorioActivity activity, String navigationStyle) {
            // Only the exact style "material" counts; a null style gives false, since equals is
            // called on the literal.
            return "material".equals(navigationStyle) && activity.getParentClassNamesArray().length > 0;
        }
    }
}
