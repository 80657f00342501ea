/*
 * Collects dialog settings through chained setters that mostly just store values, then builds and
 * shows an AlertDialog in one pass. Each setter returns the helper so calls can chain, and the
 * overloads that take a resource id turn it into a string through the activity at call time.
 * createDialog copies the stored title, view, message and list onto the shared
 * AlertDialog.Builder. createDialogButtonsAndShow then maps options 1, 2 and 3 to the positive,
 * negative and neutral buttons, sets cancelability, shows the dialog and tints the buttons.
 * Tinting happens last because the buttons are looked up on the dialog after show.
 */
package com.valvarix.android.util

import android.app.Activity
import android.content.DialogInterface
import android.view.View

import androidx.appcompat.app.AlertDialog

/**
 * The builder is created once per instance and createDialog keeps adding to it, so a second
 * createDialog call on the same helper reuses everything already set.
 */
class AlertDialogBuilderHelper(private val activity: Activity) {
    private val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
    private var items: Array<String>? = null
    /**
     * Index that starts checked in the single-choice list; 0 checks the first item unless
     * setSingleChoiceItems passes another.
     */
    private var selectedOption: Int = 0
    private var opt1Listener: DialogInterface.OnClickListener? = null
    private var opt2Listener: DialogInterface.OnClickListener? = null
    private var opt3Listener: DialogInterface.OnClickListener? = null
    private var itemsListener: DialogInterface.OnClickListener? = null
    private var singleChoiceListener: DialogInterface.OnClickListener? = null
    private var title: String? = null
    private  var dismissable:Boolean=true
    private var message: String? = null
    private var opt1BtnString: String? = null
    /**
     * -1 means keep the theme's button color; createDialogButtonsAndShow only tints when the value
     * is not -1.
     */
    private var opt1BtnColor = -1
    private var opt2BtnString: String? = null
    /**
     * Same -1 rule as opt1BtnColor, for the negative button.
     */
    private var opt2BtnColor = -1
    private var opt3BtnString: String? = null
    /**
     * Same -1 rule as opt1BtnColor, for the neutral button.
     */
    private var opt3BtnColor = -1
    private var linkRef: String? = null
    private var contentView: View? = null

    fun setTitle(titleRes: Int): AlertDialogBuilderHelper {
        setTitle(activity.getString(titleRes))
        return this
    }

    fun setTitle(title: String): AlertDialogBuilderHelper {
        this.title = title
        return this
    }
    fun setContentView(contentView:View):AlertDialogBuilderHelper{
        this.contentView=contentView
        return this
    }
    fun setMessage(messageRes: Int): AlertDialogBuilderHelper {
        setMessage(activity.getString(messageRes))
        return this
    }

    /**
     * Goes straight to the builder rather than into a field, so a view given to setContentView is
     * applied later in createDialog and replaces this one.
     */
    fun setInputWithHintText(input:View):AlertDialogBuilderHelper{
        builder.setView(input)

        return this
    }

    fun setMessage(message: String): AlertDialogBuilderHelper {
        this.message = message
        return this
    }
    fun setLinkRef(linkRef:String):AlertDialogBuilderHelper{
        this.linkRef=linkRef
        return this
    }
    fun setItems(items: Array<String>,itemsListener: DialogInterface.OnClickListener):AlertDialogBuilderHelper{
        this.items=items
        this.itemsListener=itemsListener
        return this
    }
    fun setDialogDismissable(dismissable:Boolean): AlertDialogBuilderHelper {
        this.dismissable = dismissable

        return this
    }
    fun setOption1Btn(opt1BtnStringRes: Int, opt1Listener: DialogInterface.OnClickListener): AlertDialogBuilderHelper {
        // The resource id is resolved to text now, and -1 keeps the positive button's default
        // color.
        setOption1Btn(activity.resources.getString(opt1BtnStringRes), -1, opt1Listener)
        return this
    }

    fun setOption1Btn(opt1BtnString: String, opt1Listener: DialogInterface.OnClickListener): AlertDialogBuilderHelper {
        setOption1Btn(opt1BtnString, -1, opt1Listener)
        return this
    }

    fun setOption1Btn(opt1BtnString: String, opt1BtnColor: Int, opt1Listener: DialogInterface.OnClickListener): AlertDialogBuilderHelper {
        this.opt1BtnString = opt1BtnString
        this.opt1BtnColor = opt1BtnColor
        // Passed through getDefaultDialogClickListener, which hands back this same listener
        // because it is non-null.
        this.opt1Listener = getDefaultDialogClickListener(opt1Listener)
        return this
    }

    fun setOption2Btn(opt2BtnStringRes: Int, opt2Listener: DialogInterface.OnClickListener): AlertDialogBuilderHelper {
        setOption2Btn(activity.resources.getString(opt2BtnStringRes), -1, opt2Listener)
        return this
    }

    fun setOption2Btn(opt2BtnString: String, opt2Listener: DialogInterface.OnClickListener): AlertDialogBuilderHelper {
        setOption2Btn(opt2BtnString, -1, opt2Listener)
        return this
    }

    /**
     * Only option 2 has an overload that takes both a resource id and a color.
     */
    fun setOption2Btn(opt2BtnStringRes: Int, opt2BtnColor: Int, opt2Listener: DialogInterface.OnClickListener): AlertDialogBuilderHelper {
        setOption2Btn(activity.resources.getString(opt2BtnStringRes), opt2BtnColor, opt2Listener)
        return this
    }

    fun setOption2Btn(opt2BtnString: String, opt2BtnColor: Int, opt2Listener: DialogInterface.OnClickListener): AlertDialogBuilderHelper {
        this.opt2BtnString = opt2BtnString
        this.opt2BtnColor = opt2BtnColor
        this.opt2Listener = getDefaultDialogClickListener(opt2Listener)
        return this
    }

    fun setOption3Btn(opt3BtnStringRes: Int, opt3Listener: DialogInterface.OnClickListener): AlertDialogBuilderHelper {
        setOption3Btn(activity.resources.getString(opt3BtnStringRes), -1, opt3Listener)
        return this
    }

    fun setOption3Btn(opt3BtnString: String, opt3Listener: DialogInterface.OnClickListener): AlertDialogBuilderHelper {
        setOption3Btn(opt3BtnString, -1, opt3Listener)
        return this
    }

    fun setOption3Btn(opt3BtnString: String, opt3BtnColor: Int, opt3Listener: DialogInterface.OnClickListener): AlertDialogBuilderHelper {
        this.opt3BtnString = opt3BtnString
        this.opt3BtnColor = opt3BtnColor
        this.opt3Listener = getDefaultDialogClickListener(opt3Listener)
        return this
    }
    fun setSingleChoiceItems(items: Array<String>, selectedOption: Int, singleChoiceListener: DialogInterface.OnClickListener):
            AlertDialogBuilderHelper {
            // Shares the items field with setItems, so when both listeners are set createDialog
            // passes the same array to both builder.setItems and builder.setSingleChoiceItems.
            this.items = items
            this.selectedOption = selectedOption
            this.singleChoiceListener=this.getDefaultDialogClickListener(singleChoiceListener)
        return this
    }
    // Falls back to a listener that only dismisses the dialog
    private fun getDefaultDialogClickListener(optListener: DialogInterface.OnClickListener?): DialogInterface.OnClickListener {
        return optListener ?: DialogInterface.OnClickListener {
            d, _ ->
            d.dismiss()
        }

    }

    fun createDialog(): AlertDialog {

        title?.let { builder.setTitle(it) }
        contentView?.let { builder.setView(it) }
        message?.let { builder.setMessage(it) }
        // A plain list is added only with its listener; if items exist but itemsListener is null,
        // the block exits and no plain list is added.
        items?.let {
            if(itemsListener!=null)
                builder.setItems(items,itemsListener)
            else
                return@let
        }
        items?.let {
            if(singleChoiceListener!=null)
                builder.setSingleChoiceItems(items,selectedOption,singleChoiceListener)
            else
                return@let
        }

        // Buttons, cancelability and showing are left to the next step, so the builder already
        // holds all content before create().
        return createDialogButtonsAndShow()
    }

    private fun createDialogButtonsAndShow(): AlertDialog {
        // A button is added only when both its text and its listener were set: option 1 becomes
        // positive, 2 negative and 3 neutral.
        opt1BtnString?.let { opt1Listener?.let { it1 -> builder.setPositiveButton(it, it1) } }
        opt2BtnString?.let { opt2Listener?.let { it1 -> builder.setNegativeButton(it, it1) } }
        opt3BtnString?.let { opt3Listener?.let { it1 -> builder.setNeutralButton(it, it1) } }
        // With false, the back press and touches outside leave the dialog open, so only the button
        // listeners close it.
        builder.setCancelable(dismissable)
        val dialog = builder.create()
        // While the activity is finishing, the dialog is created but not shown, and it is still
        // returned to the caller.
        if (!activity.isFinishing) {
            dialog.show()
        }

        // getButton returns null before the dialog has been shown, so if show was skipped no color
        // is applied.
        val positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)// -1 for positive
        if (positiveBtn != null && opt1BtnColor != -1) {
            positiveBtn.setTextColor(opt1BtnColor)
        }

        val negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE) // -2 for nagative
        if (negativeBtn != null && opt2BtnColor != -1) {
            negativeBtn.setTextColor(opt2BtnColor)
        }

        val middleBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)     // -3 for neutral
        if (middleBtn != null && opt3BtnColor != -1) {
            middleBtn.setTextColor(opt3BtnColor)
        }

        // The caller gets the dialog whether or not it was shown, and can show or dismiss it
        // later.
        return dialog
    }
}
