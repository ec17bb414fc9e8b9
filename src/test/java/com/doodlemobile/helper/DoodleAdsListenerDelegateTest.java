/*
 * Reflects over every DoodleAdsListener method to check DoodleAdsListenerDelegate. With a
 * Recording delegate, each call is forwarded exactly once with the same arguments. With a null
 * delegate, every call returns null without throwing.
 */
package com.doodlemobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DoodleAdsListenerDelegateTest {

    /**
     * Each position gets a distinct value, so a dropped or swapped argument changes the recorded
     * string. For example, onVideoAdsRewarded(AdsType, int, String) gets [MAX, 8, s2].
     */
    private static Object[] argumentsFor(Method method) {
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            // Any other parameter type, such as DoodleAdsMaxAmazonListener, gets null.
            args[i] = t == int.class ? 7 + i : t == float.class ? 1.5f + i : t == double.class ? 2.5
                    : t == String.class ? "s" + i : t == AdsType.class ? AdsType.MAX
                    : t == AdFormatType.class ? AdFormatType.Video : null;
        }
        return args;
    }

    @Test
    public void everyCallReachesTheDelegateWithItsArguments() throws Exception {
        List<String> calls = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        DoodleAdsListener delegate = new DoodleAdsListenerDelegate(
                Recording.of(DoodleAdsListener.class, calls, activity));

        for (Method method : DoodleAdsListener.class.getMethods()) {
            Object[] args = argumentsFor(method);
            calls.clear();
            method.invoke(delegate, args);
            assertEquals(List.of(method.getName() + (args.length == 0 ? "" : Arrays.toString(args))), calls);
        }
        // Recording answers getActivity with the activity it was given, and the delegate passes
        // that answer back.
        assertSame(activity, delegate.getActivity());
    }

    @Test
    public void withoutDelegateGettersGiveNullAndCallbacksDoNothing() throws Exception {
        DoodleAdsListener delegate = new DoodleAdsListenerDelegate(null);

        for (Method method : DoodleAdsListener.class.getMethods()) {
            // void methods also return null from invoke; the method name labels a failing call.
            assertNull(method.getName(), method.invoke(delegate, argumentsFor(method)));
        }
    }
}
