// Stand-in for the view accessors that the Kotlin Android Extensions plugin generates from
// res/layout/activity_main.xml: that plugin does not load into the Maven Kotlin compiler.
// Like the plugin's, each view is found once and then kept for its activity.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.ixnevik.rainbow.R
import com.tencent.smtt.sdk.WebView
import java.util.WeakHashMap

private val viewCache = WeakHashMap<Activity, HashMap<Int, View>>()

@Suppress("UNCHECKED_CAST")
private fun <T : View> Activity.findCachedViewById(id: Int): T =
        viewCache.getOrPut(this) { HashMap() }.getOrPut(id) { findViewById(id) } as T

val Activity.mContainer: ConstraintLayout get() = findCachedViewById(R.id.mContainer)

val Activity.webView: WebView get() = findCachedViewById(R.id.webView)

val Activity.mVolLayout: FrameLayout get() = findCachedViewById(R.id.mVolLayout)

val Activity.mVolProgressBar: ProgressBar get() = findCachedViewById(R.id.mVolProgressBar)
