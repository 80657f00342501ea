/*
 * Shows a list of notification rows, each with the sender's photo and name, a relative timestamp
 * and the message text. setData puts in a copy of the given list and redraws every row, and
 * onBindViewHolder fills one row from the model at its position. The inner ViewHolder reads the
 * adapter's current list and turns taps and long presses into calls on the listener passed to the
 * constructor.
 */
package com.valvarix.android.view.notification.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R
import com.valvarix.android.model.user.NotificationModel
import com.valvarix.android.util.time.DateUtils
import com.valvarix.android.view.widget.UserProfilePhotoView

class NotificationAdapter(private val context: Context, private val itemClickListener: onItemClickListner) :
    RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    private var mItems: List<NotificationModel> = mutableListOf()
    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    fun setData(items: List<NotificationModel>) {
        // Copying means later changes to the caller's list do not reach the adapter until setData
        // is called again.
        this.mItems = items.toMutableList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(mInflater.inflate(R.layout.view_notification_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = mItems[position]
        holder.usernameView.text = model.user?.name
        // The timestamp is asserted non-null here, so every model given to setData must carry one.
        holder.tsView.text = DateUtils.getPrettyTimeStampString(model.timestamp!!, context.resources)

        holder.commentLine.text = model.message

        // A model with no user passes an empty id and null name and photo URL.
        holder.userprofileView.setUserProfilePhotoData(model.user?.id ?: "", model.user?.name, model.user?.profileUrl)

    }

    override fun getItemCount(): Int = mItems.size

    /**
     * Declared inner so the click handlers can read the adapter's mItems and itemClickListener.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var userprofileView: UserProfilePhotoView
        lateinit var usernameView: AppCompatTextView
        lateinit var tsView: AppCompatTextView
        lateinit var commentLine: AppCompatTextView

        init {
            userprofileView = itemView.findViewById(R.id.post_userprofilephoto)
            usernameView = itemView.findViewById(R.id.notifi_username)
            tsView = itemView.findViewById(R.id.notifi_ts)
            commentLine = itemView.findViewById(R.id.notifi_line)

            // A tap on the row and a tap on the message line both go through onItemClick.
            itemView.setOnClickListener {
                onItemClick()
            }

            commentLine.setOnClickListener {
                onItemClick()
            }

            // Returning true consumes the long press, so no tap is reported after it; a null
            // message is copied as an empty string.
            commentLine.setOnLongClickListener {
                itemClickListener.onCopy(mItems[adapterPosition].message ?: "")
                true
            }
        }

        fun onItemClick() {
            // adapterPosition is negative while the row is not bound to an item, and taps are
            // ignored then.
            if (adapterPosition >= 0) {

                val postId = mItems[adapterPosition].postId
                val merchantId = mItems[adapterPosition].merchantId
                // A post id takes precedence over a merchant id; a row with both null or empty
                // does nothing when tapped.
                if (!postId.isNullOrEmpty()) {
                    itemClickListener.onItemClicked(postId)
                } else if (!merchantId.isNullOrEmpty()) {
                    itemClickListener.onMerchantItemClicked(merchantId)
                }

            }
        }
    }


    interface onItemClickListner {
        fun onItemClicked(postId: String)
        fun onMerchantItemClicked(merchantId: String)
        fun onCopy(content: String)


    }
}
