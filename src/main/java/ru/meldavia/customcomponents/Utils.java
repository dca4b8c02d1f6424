/*
 * Screen size in pixels and density, filled in by SplashScreen from the display metrics.
 */
package ru.meldavia.customcomponents;

public class Utils {

    // разрешение экрана
    public static int WIDTH;
    public static int HEIGHT;
    public static float density;
}
