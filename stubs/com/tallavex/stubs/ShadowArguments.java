/*
 * Stand-in for React Native's native maps: Arguments.createMap() makes a WritableNativeMap, whose
 * class loads React Native's JNI library, which no JVM here can load. This Robolectric shadow,
 * listed in src/test/resources/robolectric.properties, returns React Native's own JavaOnlyMap.
 */
package com.tallavex.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
