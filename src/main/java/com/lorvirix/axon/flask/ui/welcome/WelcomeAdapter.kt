/*
 * Supplies a ViewPager with pages from an ordered fragment list that callers fill before attaching
 * the adapter; the list alone gives both the count and each page.
 */
package com.lorvirix.axon.flask.ui.welcome

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class WelcomeAdapter(fm: FragmentManager?) : FragmentStatePagerAdapter(fm!!) {

    private val fragments = ArrayList<Fragment>()

    fun addFragment(fragment: Fragment) {
        fragments.add(fragment)
    }

    /**
     * Removes every page after the first; on an empty list subList(1, 0) throws, so at least one
     * page must be added first.
     */
    fun clearAncillaryFragments() {
        fragments.subList(1, fragments.size).clear()
    }

    override fun getCount(): Int = fragments.size

    override fun getItem(position: Int): Fragment = fragments[position]
}
