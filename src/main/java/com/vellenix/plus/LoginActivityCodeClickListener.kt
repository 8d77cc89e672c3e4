package com.vellenix.plus

import android.app.AlertDialog
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Forwards a click on the link button to LoginActivity.onResellerConfirmClick, which links the
 * typed code through LinkResellerCodeTask. The Ref holders are shared with the dialog's other
 * callbacks.
 */
class LoginActivityCodeClickListener(
    private val linking: Ref.BooleanRef,
    private val codeInput: EditText,
    private val txtCodeStatus: TextView,
    private val btnLink: Button,
    private val activity: LoginActivity,
    private val mac: String,
    private val txtLinked: TextView,
    private val completed: Ref.BooleanRef,
    private val handler: Handler,
    private val poll: Ref.ObjectRef<Runnable>,
    private val activeCode: Ref.ObjectRef<String>,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.onResellerConfirmClick(linking, codeInput, txtCodeStatus, btnLink) { typed ->
            LinkResellerCodeTask(activity, mac, typed, linking, btnLink, txtCodeStatus, txtLinked, completed, handler, poll, activeCode, dialog).invoke()
        }
    }
}
