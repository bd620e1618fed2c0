package com.mireza.screammeter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.mireza.screammeter.InteractiveImageView;
import com.mireza.screammeter.R;

public class StartFragment extends BaseFragment
{
    public static final String ID = "StartFragment";

    private InteractiveImageView startBtn;
    private InteractiveImageView moreAppsBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_start, container, false);
    }

    /**
     * Runs on every view creation, so the listeners are rebound and both scale animations restart
     * each time.
     */
    public void initViews(View view)
    {
        Animation startAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_start_btn);
        Animation moreAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_more_btn);

        startBtn = view.findViewById(R.id.start_btn);
        startBtn.setOnClickListener(new InteractiveImageView.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Not pushed on the back stack: back and repeat return by a fresh replace. This
                // call and SelectSongFragment.onViewCreated both call showAd, so one tap advances
                // the ad counter twice.
                getBaseActivity().setFragment(SelectSongFragment.ID, false);
                getBaseActivity().showAd();
            }
        });

        moreAppsBtn = view.findViewById(R.id.more_apps_btn);
        moreAppsBtn.setOnClickListener(new InteractiveImageView.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens a store search, or does nothing if no app handles the market scheme.
                Utils.moreGames(getActivity());
            }
        });

        startBtn.startAnimation(startAnim);
        moreAppsBtn.startAnimation(moreAnim);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }
}
