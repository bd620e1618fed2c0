package com.mireza.screammeter;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Robolectric, the app's host here, creates MainActivity as Android
 * would, and this prints the screen that it then shows and its views. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void start()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println("Screen: " + activity.getFragmentManager().findFragmentById(R.id.fragment).getClass().getSimpleName());
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent)
    {
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id + (view.isShown() ? "" : " (hidden)"));

        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
