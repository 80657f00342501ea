/*
 * Shows a list of users in a RecyclerView, one row per UserModel with the user's name and profile
 * photo, and passes a tapped row's user id to the listener given at construction. setData replaces
 * the whole list and redraws every row. The click handler reads mItems at the row's current
 * position, so a click always resolves against the list that was last set.
 */
package com.valvarix.android.view.menu.likedme.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.view.widget.UserProfilePhotoView

class LikedMeUsersAdapter(
        private val context: Context,
        val itemClickListener: onItemClickListner
    ) : RecyclerView.Adapter<LikedMeUsersAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * This is public and writable, but assigning it directly skips notifyDataSetChanged, so rows
     * would not redraw; setData does both.
     */
    var mItems: List<UserModel> = mutableListOf()

    interface onItemClickListner {
        fun onItemClicked(userId: String)
    }

    fun setData(items: List<UserModel>) {
        // Copying into a new list means later changes to the caller's list cannot change the rows
        // behind the adapter's back.
        mItems = items.toMutableList()
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var usernameView: AppCompatTextView = itemView.findViewById(R.id.likedme_username)
        var userprofileView: UserProfilePhotoView = itemView.findViewById(R.id.likedme_userprofilephoto)

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Only a non-empty id reaches the listener. Rows whose user has a null or
                    // empty id, or that have no position until the next layout, do nothing on click.
                    mItems.getOrNull(adapterPosition)?.id?.let {
                        if (it.isNotEmpty()) {
                            itemClickListener.onItemClicked(it)
                        }
                    }
                }
            })

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.view_likedme_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mItems[position]

        holder.usernameView.text =item.name
        // A null id is passed as an empty string, so the photo view still gets the name and URL.
        holder.userprofileView.setUserProfilePhotoData(item.id?:"",item.name,item.profileUrl)
    }

    override fun getItemCount(): Int {
        return mItems.size
    }
}
