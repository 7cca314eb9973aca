package com.app.truefutv;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.app.fragment.HomeFragment;
import com.app.fragment.MovieFragment;
import com.app.fragment.ShowFragment;
import com.app.fragment.TVFragment;
import com.app.util.TopNavigationComponent.Tab;

/**
 * The launcher. The current top tab's fragment fills R.id.Container. A screen opened over a tab
 * (a section list, the account) hides it and goes on the back stack with the toolbar chrome;
 * popping back to the tab restores the tab's chrome.
 */
public class MainActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private View bottomNavigation;
    private final TextView[] bottomTabs = new TextView[Tab.values().length];
    private Tab currentTab = Tab.HOME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        bottomNavigation = findViewById(R.id.bottomNavigation);
        int[] ids = {R.id.bottomHome, R.id.bottomMovies, R.id.bottomSeries, R.id.bottomChannels};
        for (Tab tab : Tab.values()) {
            bottomTabs[tab.ordinal()] = findViewById(ids[tab.ordinal()]);
            bottomTabs[tab.ordinal()].setOnClickListener(v -> navigateToTopTab(tab));
        }
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                setHomeChrome(true);
                showBottomNavigation();
                setCurrentTopTab(currentTab);
            }
        });
        if (savedInstanceState == null) {
            navigateToTopTab(Tab.HOME);
        }
    }

    /** The screen of each tab; a tab without one shows nothing. */
    private Fragment createTabFragment(Tab tab) {
        switch (tab) {
            case HOME:
                return new HomeFragment();
            case MOVIES:
                return new MovieFragment();
            case SERIES:
                return new ShowFragment();
            case CHANNELS:
                return new TVFragment();
            default:
                return null;
        }
    }

    public void navigateToTopTab(Tab tab) {
        FragmentManager fm = getSupportFragmentManager();
        if (!fm.isStateSaved()) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment shown : fm.getFragments()) {
            transaction.remove(shown);
        }
        Fragment fragment = createTabFragment(tab);
        if (fragment != null) {
            transaction.add(R.id.Container, fragment);
        }
        transaction.commitAllowingStateLoss();
        setHomeChrome(true);
        showBottomNavigation();
        setBottomNavigationScrollProgress(0f);
        setCurrentTopTab(tab);
    }

    /** Marks the tab as current without switching screens. */
    public void setCurrentTopTab(Tab tab) {
        currentTab = tab;
        for (Tab other : Tab.values()) {
            bottomTabs[other.ordinal()].setSelected(other == tab);
        }
    }

    /** Home chrome: each tab draws its own top bar over the content. Otherwise: the toolbar, no bottom bar. */
    public void setHomeChrome(boolean homeChrome) {
        if (homeChrome && isScreenOverTab()) {
            return;
        }
        toolbar.setVisibility(homeChrome ? View.GONE : View.VISIBLE);
        if (!homeChrome) {
            hideBottomNavigation();
        }
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    public void showBottomNavigation() {
        if (isScreenOverTab()) {
            return;
        }
        bottomNavigation.setVisibility(View.VISIBLE);
    }

    public void hideBottomNavigation() {
        bottomNavigation.setVisibility(View.GONE);
    }

    /** 0 shows the bottom bar, 1 fades it out and slides it down. */
    public void setBottomNavigationScrollProgress(float progress) {
        float p = Math.max(0f, Math.min(1f, progress));
        bottomNavigation.setAlpha(1f - p);
        bottomNavigation.setTranslationY(bottomNavigation.getHeight() * p);
        if (bottomNavigation.getVisibility() != View.GONE) {
            bottomNavigation.setVisibility(p >= 0.995f ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /** Clears the bottom bar's selection and brings it fully back. */
    public void resetBottomBar() {
        for (TextView tab : bottomTabs) {
            tab.setSelected(false);
        }
        setBottomNavigationScrollProgress(0f);
    }

    /**
     * True while a screen opened over a tab is shown. The hidden tab still resumes with the
     * activity and asks for its chrome then, which that screen keeps.
     */
    private boolean isScreenOverTab() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    /** Opens a screen over the current one, with the toolbar titled; Back returns. */
    public void loadFrag(Fragment fragment, String title, FragmentManager fm) {
        FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment shown : fm.getFragments()) {
            if (!shown.isHidden()) {
                transaction.hide(shown);
            }
        }
        transaction.add(R.id.Container, fragment, title);
        transaction.addToBackStack(title);
        transaction.commit();
        setHomeChrome(false);
        setToolbarTitle(title);
    }
}
