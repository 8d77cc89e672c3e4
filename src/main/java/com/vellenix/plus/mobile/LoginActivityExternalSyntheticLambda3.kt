/*
 * Click listener for the reseller code dialog. It passes the clicked view and every captured
 * widget and Ref holder to LoginActivity.linkCodeClick.
 */
package com.vellenix.plus.mobile

import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * The Ref fields are shared mutable holders, so flags and the poll runnable changed through
 * linkCodeClick are seen by every other holder of the same instances.
 */
class LoginActivityExternalSyntheticLambda3(val linking: Ref.BooleanRef, val codeInput: EditText, val codeStatus: TextView, val linkButton: Button, val activity: LoginActivity, val mac: String, val linkedView: TextView, val completed: Ref.BooleanRef, val handler: Handler, val poll: Ref.ObjectRef<Runnable>, val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        LoginActivity.linkCodeClick(linking, codeInput, codeStatus, linkButton, activity, mac, linkedView, completed, handler, poll, dialog, v)
    }
}
