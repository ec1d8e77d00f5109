package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import com.galrinor.SimpleBiometricsPackage;
import com.selviren.vectordrawable.VectorDrawablePackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The packages of the app's native dependencies, as React Native's autolinking lists them: the
 * core package first, then each linked library's package.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
        new MainReactPackage(),
        new SimpleBiometricsPackage(),
        new VectorDrawablePackage()));
  }
}
