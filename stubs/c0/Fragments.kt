// Stand-in for the support library's fragment classes, over the framework's FragmentManager: the
// activity's fragment controller, its host, the fragment manager and a transaction.
package c0

import android.app.Activity
import android.app.Fragment
import android.app.FragmentManager

class Controller(
  val f: s_2,
)

class s_2(
  private val activity: Activity,
) {
  val l get() = Manager(activity.fragmentManager)
}

class Manager(
  val f: FragmentManager,
) {
  fun M() = f.isStateSaved

  fun B(tag: String): Fragment? = f.findFragmentByTag(tag)

  fun y(allowStateLoss: Boolean) = f.executePendingTransactions()

  fun C() = f.executePendingTransactions()
}

class a_2(
  manager: Manager,
) {
  private val transaction = manager.f.beginTransaction()

  /** Only adding (op 1) is used. */
  fun e(containerId: Int, fragment: Fragment, tag: String, op: Int) {
    transaction.add(containerId, fragment, tag)
  }

  fun d(allowStateLoss: Boolean) =
    if (allowStateLoss) transaction.commitAllowingStateLoss() else transaction.commit()
}
