/*
 * Stand-in for android.arch.lifecycle 1.1 (Architecture Components), which no registry here serves: the support
 * library's FragmentActivity names these types, and Play services checks activities against it. Only the types,
 * as their users name them; the app has no support FragmentActivity, so nothing calls them.
 */
package android.arch.lifecycle;

public class ViewModelStore {
}
