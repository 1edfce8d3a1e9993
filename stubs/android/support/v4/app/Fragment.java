/*
 * 替身：support-v4 的 Fragment，本项目里直接使用 android.app.Fragment。
 * Stand-in for the support library's Fragment over android.app.Fragment.
 */
package android.support.v4.app;

/**
 * This extends the platform Fragment, unlike the support library's Fragment, which does not.
 */
public class Fragment extends android.app.Fragment {
}
