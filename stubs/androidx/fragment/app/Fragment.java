/*
 * Stand-in for androidx.fragment's Fragment, which no registry here serves: the framework's
 * Fragment, hosted by an activity's getFragmentManager().
 */
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
