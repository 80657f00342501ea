/*
 * Binds one comment row of the merchant profile list. The constructor looks up the row's views and
 * attaches click, long-click and popup-menu listeners, and each listener forwards the row's
 * comment index to a BodyItemClickListener. The view fields are public so binding code can fill
 * them. isAdmin is read each time the menu button is tapped, so it controls whether the third menu
 * option shows. Each callback reads adapterPosition when the event happens, not at construction,
 * so a recycled holder reports the row it currently shows.
 */
package com.valvarix.android.view.merchant.profile.adapter

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R
import com.valvarix.android.view.widget.UserProfilePhotoView

class MerchantProfileBodyViewHolder(itemView: View, context: Context, itemClickListener:
BodyItemClickListener): RecyclerView.ViewHolder
(itemView) {

    // Read only when the menu button is tapped, so a change made during binding takes effect on
    // the next popup without rebuilding any listener.
    var isAdmin = false
    var userprofileView: UserProfilePhotoView
    var usernameView: AppCompatTextView
    var tsView: AppCompatTextView
    var commentLine: AppCompatTextView
    var commentMenu: AppCompatImageView
    var commentDivider: View

    init {
        userprofileView = itemView.findViewById(R.id.post_userprofilephoto)
        usernameView = itemView.findViewById(R.id.comment_username)
        tsView = itemView.findViewById(R.id.comment_ts)
        commentLine = itemView.findViewById(R.id.comment_line)
        commentMenu = itemView.findViewById(R.id.comment_menu)
        commentDivider = itemView.findViewById(R.id.comment_divider)

        // Listener positions skip the two rows that precede the comments in the adapter
        commentLine.movementMethod = LinkMovementMethod.getInstance()
        // Returning true consumes the long press, so the click listener below does not also fire a
        // message click for the same gesture.
        commentLine.setOnLongClickListener (object : View.OnLongClickListener {
            override fun onLongClick(p0: View?): Boolean {
                // For example, a holder at adapter position 5 reports comment index 3, and the
                // first comment at position 2 reports 0.
                itemClickListener.onCopy(this@MerchantProfileBodyViewHolder.adapterPosition - 2)
                return true
            }
        })

        // Both the text and the rest of the row lead to onMessageClick. The text needs its own
        // listener because a clickable child consumes taps on it before they reach itemView.
        commentLine.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                itemClickListener.onMessageClick(this@MerchantProfileBodyViewHolder.adapterPosition - 2)
            }
        })

        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                itemClickListener.onMessageClick(this@MerchantProfileBodyViewHolder.adapterPosition - 2)
            }
        })

        commentMenu.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // A new popup is built on every tap and anchored to the tapped button.
                val menu = createPopupMenuBuilder(context, view!!)
                val item = menu.menu.findItem(R.id.comment_menu_opt3)
                // Option 3 stays in the inflated menu but is hidden for non-admins, so its id can
                // still be matched in the handler below.
                item.isVisible = isAdmin
                menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(p0: MenuItem?): Boolean {
                        // Any id other than the three handled ones gets no callback but is still
                        // reported as handled.
                        when(p0!!.itemId) {
                            R.id.comment_menu_opt1 -> {
                                itemClickListener.onMenuOpt1Click(this@MerchantProfileBodyViewHolder
                                    .adapterPosition - 2)
                            }
                            R.id.comment_menu_opt3 -> {
                                itemClickListener.onMenuOpt3Click(this@MerchantProfileBodyViewHolder
                                    .adapterPosition - 2)
                            }
                            R.id.comment_menu_report -> {
                                itemClickListener.onMenuReportClick(this@MerchantProfileBodyViewHolder
                                    .adapterPosition - 2)
                            }
                        }
                        return true
                    }
                })
                menu.show()
            }
        })
    }

    // Inflates menu_comment_popup into a new PopupMenu anchored at v. The caller must still attach
    // a listener and call show().
    internal fun createPopupMenuBuilder(context: Context, v: View): PopupMenu {
        val menu = PopupMenu(context, v)
        menu.menuInflater.inflate(R.menu.menu_comment_popup, menu.menu)
        return menu
    }

    // Every callback receives the comment index, which is the adapter position minus two, not the
    // raw adapter position.
    interface BodyItemClickListener {
        fun onMenuOpt1Click(position: Int)
        fun onMenuReportClick(position: Int)
        fun onMenuOpt3Click(position: Int)
        fun onMessageClick(position: Int)
        fun onCopy(position: Int)
    }
}
