/*
 * Lets fragments reach their host typed as MainActivity; the cast throws under any other host
 * activity.
 */
package com.mireza.screammeter.fragments;

import android.app.Fragment;

import com.mireza.screammeter.MainActivity;

public class BaseFragment extends Fragment
{
    public MainActivity getBaseActivity()
    {
        return (MainActivity) getActivity();
    }
}
