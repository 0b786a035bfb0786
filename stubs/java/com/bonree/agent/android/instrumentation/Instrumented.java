package com.bonree.agent.android.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Stand-in for the APM agent's marker on instrumented classes. It carries nothing.
 */
@Target(ElementType.TYPE)
public @interface Instrumented {
}
