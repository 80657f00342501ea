/*
 * Holds the views of one comment row in a post detail list and turns taps on them into calls on a
 * BodyItemClickListener. The constructor looks up each child view once. It then attaches click,
 * long-click, popup-menu and image listeners. These listeners read adapterPosition when the event
 * fires, so the reported index follows the row even after items shift. Every reported index is
 * adapterPosition minus one. The isAdmin flag is read only when the menu button is tapped, and it
 * decides whether the comment_menu_opt3 item is visible.
 */
package com.valvarix.android.view.postdetail.adapter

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

class PostDetailBodyViewHolder(itemView: View, context: Context, itemClickListener: BodyItemClickListener) : RecyclerView.ViewHolder(itemView) {
    var userprofileView: UserProfilePhotoView
    var usernameView: AppCompatTextView
    var tsView: AppCompatTextView
    var commentLine: AppCompatTextView
    var commentMenu: AppCompatImageView
    var commentImage: AppCompatImageView
    var commentDivider: View
    /**
     * Setting this changes nothing until the next tap on commentMenu, because the popup is rebuilt
     * on every tap.
     */
    var isAdmin: Boolean = false

    init {
        userprofileView = itemView.findViewById(R.id.post_userprofilephoto)
        usernameView = itemView.findViewById(R.id.comment_username)
        tsView = itemView.findViewById(R.id.comment_ts)
        commentLine = itemView.findViewById(R.id.comment_line)
        commentMenu = itemView.findViewById(R.id.comment_menu)
        commentImage = itemView.findViewById(R.id.comment_image)
        commentDivider = itemView.findViewById(R.id.comment_divider)

        // Makes links inside the comment text respond to taps; the plain click listener below is
        // still set on the same view.
        commentLine.movementMethod = LinkMovementMethod.getInstance()

        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // For example, the row at adapter position 3 reports 2. If the holder is no longer
                // bound, adapterPosition is RecyclerView.NO_POSITION (-1), so -2 is passed.
                itemClickListener.onMessageClick(adapterPosition - 1)
            }
        })

        commentLine.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                itemClickListener.onMessageClick(adapterPosition - 1)
            }
        })

        commentLine.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                itemClickListener.onCopy(adapterPosition - 1)
                // Returning true marks the long press as handled, so no ordinary click follows it.
                return true
            }
        })

        commentMenu.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A new PopupMenu is built on each tap, so the visibility set below always uses
                // the current isAdmin value.
                val menu = createPopupMenuBuilder(context, v)
                val opt3 = menu.menu.findItem(R.id.comment_menu_opt3)
                opt3.isVisible = isAdmin

                menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        when (item.itemId) {
                            R.id.comment_menu_opt1 -> itemClickListener.onMenuOpt1Click(adapterPosition - 1)
                            R.id.comment_menu_opt3 -> itemClickListener.onMenuOpt3Click(adapterPosition - 1)
                            R.id.comment_menu_report -> itemClickListener.onMenuReportClick(adapterPosition - 1)
                        }
                        // Returns true for any item id, including ids that none of the branches
                        // above match.
                        return true
                    }
                })
                menu.show()
            }
        })

        commentImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                itemClickListener.onImageClick(adapterPosition - 1)
            }
        })
    }

    /**
     * Inflates menu_comment_popup into a new PopupMenu anchored at v; the caller must still call
     * show() for it to appear.
     */
    internal fun createPopupMenuBuilder(context: Context, v: View): PopupMenu {
        val menu = PopupMenu(context, v)
        val menuInflater = menu.menuInflater
        menuInflater.inflate(R.menu.menu_comment_popup, menu.menu)
        return menu
    }

    interface BodyItemClickListener {
        fun onMessageClick(position: Int)
        fun onImageClick(position: Int)
        fun onCopy(position: Int)
        fun onMenuOpt1Click(position: Int)
        fun onMenuOpt3Click(position: Int)
        fun onMenuReportClick(position: Int)
    }
}
