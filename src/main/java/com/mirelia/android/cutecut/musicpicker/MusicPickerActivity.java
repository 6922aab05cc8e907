/*
 * Shows three action-bar tabs: product music, product sound effects and local music. Each tab is
 * backed by a MusicPickerListFragment that is created when its tab is first selected and is
 * swapped into R.id.container. When a fragment reports a pick through onLocalMusicSelected or
 * onProductMusicSelected, the activity puts the path, title, artist and a type code into a result
 * Intent with RESULT_OK and finishes. The cancel menu item finishes without a result. The selected
 * tab index lives in a static field that onPause writes and onCreate reads, so the choice survives
 * activity recreation such as rotation.
 */
package com.mirelia.android.cutecut.musicpicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.mirelia.android.cutecut.R;

public class MusicPickerActivity extends AppCompatActivity
        implements ActionBar.TabListener, MusicPickerListFragment.OnFragmentInteractionListener
{
    /**
     * Keys of the result Intent extras; the calling activity must read them under these names.
     */
    public static final String EXTRA_MUSIC_TYPE = "EXTRA_MUSIC_TYPE";
    public static final String EXTRA_MUSIC_PATH = "EXTRA_MUSIC_PATH";
    public static final String EXTRA_MUSIC_TITLE = "EXTRA_MUSIC_TITLE";
    public static final String EXTRA_MUSIC_ARTIST = "EXTRA_MUSIC_ARTIST";

    /**
     * Values stored under EXTRA_MUSIC_TYPE: LOCAL comes from onLocalMusicSelected and PRODUCT from
     * onProductMusicSelected.
     */
    public static final int EXTRA_MUSIC_TYPE_LOCAL = 0;
    public static final int EXTRA_MUSIC_TYPE_PRODUCT = 1;

    /**
     * Static, so every instance in the process shares it and it outlives recreation; it is not put
     * into the Bundle, so a new process starts again at 0. Valid values are 0 to 2.
     */
    private static int selectedTab = 0; // Сохраняет значение при поворота экрана

    MusicPickerListFragment musicFragment;
    MusicPickerListFragment soundFXFragment;
    MusicPickerListFragment localMusicFragment;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Called after super so the slide-out-bottom animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_picker);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.setDisplayShowTitleEnabled(false);

            ActionBar.Tab tab0 = actionBar.newTab().setText(getString(R.string.music_picker_product_music_tab_text));
            tab0.setTabListener(this);
            ActionBar.Tab tab1 = actionBar.newTab().setText(getString(R.string.music_picker_product_soundfx_tab_text));
            tab1.setTabListener(this);
            ActionBar.Tab tab2 = actionBar.newTab().setText(getString(R.string.music_picker_local_music_tab_text));
            tab2.setTabListener(this);

            // The order of addTab fixes positions 0, 1 and 2, which the switches in onTabSelected
            // and onTabUnselected and the selectedTab field all rely on; adding the first tab to
            // an empty bar also selects it.
            actionBar.addTab(tab0);
            actionBar.addTab(tab1);
            actionBar.addTab(tab2);

            // Any value outside 0 to 2 matches no case, which leaves the first tab selected.
            switch (selectedTab)
            {
                case 0: actionBar.selectTab(tab0); break;
                case 1: actionBar.selectTab(tab1); break;
                case 2: actionBar.selectTab(tab2); break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.musicpicker_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLocalMusicSelected(String path, String title, String artist)
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_MUSIC_TYPE, EXTRA_MUSIC_TYPE_LOCAL);
        returnIntent.putExtra(EXTRA_MUSIC_PATH, path);
        returnIntent.putExtra(EXTRA_MUSIC_TITLE, title);
        returnIntent.putExtra(EXTRA_MUSIC_ARTIST, artist);
        // The result is set before finish() so the caller receives it; the animation override
        // follows finish() to replace its default transition.
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal;

        // Cancel calls no setResult, so the caller gets the default RESULT_CANCELED with no
        // extras.
        if (item.getItemId() == R.id.cancel)
        {
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
            retVal = true;
        }
        else
        {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Records the current tab position so the next onCreate can select it again.
        if (getSupportActionBar() != null)
            selectedTab = getSupportActionBar().getSelectedTab().getPosition();
    }

    @Override
    public void onProductMusicSelected(String path, String title, String artist)
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_MUSIC_TYPE, EXTRA_MUSIC_TYPE_PRODUCT);
        returnIntent.putExtra(EXTRA_MUSIC_PATH, path);
        returnIntent.putExtra(EXTRA_MUSIC_TITLE, title);
        returnIntent.putExtra(EXTRA_MUSIC_ARTIST, artist);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // Each fragment is created on the first selection of its tab and kept in a field, so
        // reselecting a tab reuses the same instance and its state.
        android.support.v4.app.Fragment fragment = null;
        switch (tab.getPosition())
        {
            case 0:
            {
                if (musicFragment == null)
                {
                    musicFragment = MusicPickerListFragment.newInstance("music");
                }
                fragment = musicFragment;
            }
            break;
            case 1:
            {
                if (soundFXFragment == null)
                {
                    soundFXFragment = MusicPickerListFragment.newInstance("soundfx");
                }
                fragment = soundFXFragment;
            }
            break;
            case 2:
            {
                if (localMusicFragment == null)
                {
                    localMusicFragment = MusicPickerListFragment.newInstance("");
                }
                fragment = localMusicFragment;
            }
            break;
        }

        if (fragment != null)
        {
            // Commits a transaction of its own instead of using ft, which the support action bar
            // passes in.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // Removes the outgoing tab's fragment from the container before the next one is put there
        // by onTabSelected; a tab whose fragment was never created is skipped.
        android.support.v4.app.Fragment fragment = null;
        switch (tab.getPosition())
        {
            case 0:
                fragment = musicFragment;
                break;
            case 1:
                fragment = soundFXFragment;
                break;
            case 2:
                fragment = localMusicFragment;
                break;
        }

        if (fragment != null)
        {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }
}
