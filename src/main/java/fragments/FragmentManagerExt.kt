package fragments

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** Dismisses and removes the fragment under the tag, if there is one. */
fun FragmentManager.removeByTag(tag: String) {
    val fragment = findFragmentByTag(tag) ?: return
    (fragment as? DialogFragment)?.dismissAllowingStateLoss()
    beginTransaction().remove(fragment).commitAllowingStateLoss()
}
