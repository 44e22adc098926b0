/*
 * Feeds a pager of camera pages: position 0 is an add-camera page and position n shows the feed
 * for camera n - 1, passed to FeedFragment as the "camera" parcelable. Fragments the pager
 * instantiates are recorded by position until destroyed, so getRegisteredFragment can return the
 * live one.
 */
package co.lordaren.butterfleye;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter with an AddCameraFragment page first, followed by a FeedFragment per camera.
 */
class CameraGroupPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<BFCamera> mCameras;

    private SparseArray<android.support.v4.app.Fragment> registeredFragments = new SparseArray<>();

    CameraGroupPagerAdapter(FragmentManager fm, ArrayList<BFCamera> cameras) {
        super(fm);
        mCameras = cameras;
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        // Offset by one because page 0 is the add-camera page; mCameras must be non-null here.
        if (position > 0) {
            android.support.v4.app.Fragment feedFragment= new FeedFragment();
            Bundle args = new Bundle();
            args.putParcelable("camera",mCameras.get(position - 1));
            feedFragment.setArguments(args);
            return feedFragment;
        }
        android.support.v4.app.Fragment addCameraFragment = new AddCameraFragment();
        return addCameraFragment;
    }

    @Override
    public int getCount() {
        // A null list still gives the single add-camera page.
        return (mCameras != null) ? mCameras.size() + 1 : 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.setTag("camera_name");
        // The superclass may return a fragment the FragmentManager already holds instead of
        // calling getItem, so the registry stores whatever it returns.
        android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public android.support.v4.app.Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
