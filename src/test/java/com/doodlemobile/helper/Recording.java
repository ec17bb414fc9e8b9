package com.doodlemobile.helper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/** Test helper: listeners that write each call as "method[args]" into a list. */
public final class Recording {

    private Recording() {
    }

    /** Answers the getters whose type fits {@code answer} (the activity) with it, others with null. */
    public static <T> T of(Class<T> type, List<String> calls, Object answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return answer != null && method.getReturnType().isInstance(answer) ? answer : null;
                }));
    }
}
