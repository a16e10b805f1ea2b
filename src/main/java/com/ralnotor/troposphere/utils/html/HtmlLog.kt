/*
 * Lets a user share the current markup of an HtmlView. addLogView puts an SRC button on the view;
 * a click runs a script that returns the page's HTML, and the callback sends it through a share
 * chooser. The singleton keeps activity and baseUrl from the latest click until the script
 * answers. Overlapping clicks on different views can therefore pair one page's source with another
 * page's URL.
 */
package com.ralnotor.troposphere.utils.html

import android.content.Intent
import android.view.View
import android.webkit.ValueCallback
import android.widget.AbsoluteLayout
import android.widget.Button
import com.ralnotor.troposphere.TroposphereActivity
import com.ralnotor.troposphere.core.BaseController
import com.ralnotor.troposphere.utils.dp
import com.ralnotor.troposphere.views.HtmlView
import org.jsonmap.JSONArray

object HtmlLog : View.OnClickListener, ValueCallback<String> {
    var activity: TroposphereActivity? = null
    var baseUrl: String? = null

    fun addLogView(htmlView: HtmlView) {
        val btn = Button(htmlView.context)
        btn.text = "SRC"
        btn.setOnClickListener(this)
        // The tag lets the one shared listener find which view was clicked.
        btn.tag = htmlView
        val width = 70.dp()
        val height = 40.dp()
        // Places the button in the top-right corner, using the view's width at the moment of this
        // call.
        val layout = AbsoluteLayout.LayoutParams(width, height, htmlView.width - width, 0)
        htmlView.addView(btn, layout)
    }

    override fun onClick(v: View) {
        val htmlView = v.tag as HtmlView
        val controller: BaseController<*> = htmlView.controller
        activity = controller.activity
        baseUrl = htmlView.baseUrl

        val js = "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();"
        htmlView.evaluateJavascript(js, this)
    }

    override fun onReceiveValue(body: String) {
        // The script's result arrives as a JSON value: the source as a quoted string with escapes.
        val body = JSONArray("[$body]")[0]?.toString()

        val share = Intent(Intent.ACTION_SEND)
        share.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_SUBJECT, "Src: " + baseUrl)
        share.putExtra(Intent.EXTRA_TEXT, body)
        // If the controller had no activity, nothing is shown.
        if (activity != null)
            activity!!.startActivity(Intent.createChooser(share, "Source"))
    }
}
