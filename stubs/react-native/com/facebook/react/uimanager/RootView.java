// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.uimanager;

/** The view a React application is rendered in. */
public interface RootView {}
