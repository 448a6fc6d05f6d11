/*
 * Feeds CardItems to a ViewPager, one TutorialFragment per card, and tracks which fragments are
 * live. getItem builds each fragment from its card's text and its enableSwipe flag, and
 * instantiateItem and destroyItem keep a position-to-fragment map in step with the pager.
 */
package com.sylato.fleksy.tutorial.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.sylato.fleksy.tutorial.fragment.TutorialFragment;
import com.sylato.fleksy.tutorial.card.CardItem;

import java.util.ArrayList;

public final class TutorialPagerAdapter extends FragmentPagerAdapter {
    private SparseArray<Fragment> fragments;
    private ArrayList<CardItem> cardItems;
    
    public TutorialPagerAdapter(final FragmentManager fragmentManager, final CardItem[] array) {
        super(fragmentManager);
        this.fragments = new SparseArray<Fragment>();
        this.cardItems = new ArrayList<CardItem>();
        for (int length = array.length, i = 0; i < length; ++i) {
            this.cardItems.add(array[i]);
        }
    }
    
    @Override
    public final Fragment getItem(final int position) {
        // The section flag comes from the card's enableSwipe, and the first and last flags come
        // from the page's position.
        return TutorialFragment.newInstance(this.cardItems.get(position).textData, position == 0, position == this.cardItems.size() - 1, this.cardItems.get(position).enableSwipe);
    }
    
    public final CardItem getCardItem(final int position) {
        return this.cardItems.get(position);
    }
    
    @Override
    public final int getCount() {
        return this.cardItems.size();
    }
    
    @Override
    public final void destroyItem(final ViewGroup viewGroup, final int position, final Object object) {
        // Removed before the superclass detaches the fragment, so getFragmentAt stops returning it
        // as soon as the page goes away.
        this.fragments.remove(position);
        super.destroyItem(viewGroup, position, object);
    }
    
    @Override
    public final Object instantiateItem(final ViewGroup viewGroup, final int position) {
        // FragmentPagerAdapter may hand back a fragment it already holds instead of calling
        // getItem, so this records whichever instance it returns.
        final Fragment fragment = (Fragment)super.instantiateItem(viewGroup, position);
        this.fragments.put(position, fragment);
        return fragment;
    }
    
    public final Fragment getFragmentAt(final int position) {
        // Returns null for any position that is not currently instantiated.
        return this.fragments.get(position);
    }
}
