/*
 * Lets this package name AndroidX's ViewPager2 directly.
 */
package com.app.po19.pager

typealias ViewPager2 = androidx.viewpager2.widget.ViewPager2
