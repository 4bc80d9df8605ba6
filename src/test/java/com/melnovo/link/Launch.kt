package com.melnovo.link

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.melnovo.link.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start command's host: the stub server, then MainActivity from the manifest, then what it shows. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val stub = StubServer()
        (RuntimeEnvironment.getApplication() as EhelpApp).engine.server = stub.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen(activity.window.decorView).forEach(::println)
        stub.stop()
    }

    companion object {
        /** The texts on screen, a field's hint where it is empty. */
        fun screen(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is EditText && view.text.isEmpty() -> listOf("[${view.hint}]")
            view is TextView -> listOf(view.text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { screen(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
